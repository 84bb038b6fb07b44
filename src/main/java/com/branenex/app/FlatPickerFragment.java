/*
 * Lets the user pick one apartment or several from a society, browsing a server-built tree of
 * nodes, or a flat list when the tree has no nodes. Once the tree loads, onCreateView puts a
 * synthetic "All" node first, loads the host's preselected ids into selectedApartments and draws
 * breadcrumbs and selection tags. Navigation state is kept in path (the grid position clicked at
 * each level), depth (-1 at the root) and currentNode (the node whose apartments are shown). Nodes
 * refer to apartments by an inclusive startIndex..endIndex range into treeResult.apartments.
 * Search is debounced by 600 ms, and the selection goes to host.onSelectionDone on close, on a
 * single-select click, or when refresh steps back above the root.
 */
package com.branenex.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.Apartment;
import com.branenex.model.FlatTreeNode;
import com.branenex.model.FlatTreeResult;
import com.nex3z.flowlayout.FlowLayout;

import app.api.ApiCallback;
import app.api.ApartmentService;
import app.api.FilePicker;
import app.api.BillDataProvider;

import preference.PreferenceStore;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlatPickerFragment extends BaseFragment implements Refreshable {

	interface FlatPickerHost {

		BillDataProvider getRequestTracker();

		void onSelectionDone(Collection<Apartment> apartments, int id);

		void showMessage(String message);

		Set<Long> getSelectedIds();
	}

	private GridView gridView;
	private EditText searchField;
	private FlatPickerAdapter adapter;
	private FlatTreeResult treeResult;
	private TextView emptyView;
	/**
	 * Kept lowercase and never null; the empty string means no filter.
	 */
	private String searchText = "";
	/**
	 * Assigned at the end of onCreateView; posted with a delay so that typing quickly runs only
	 * one filter.
	 */
	private Runnable searchRunnable;
	/**
	 * Keyed by apartment id, so toggling is a single put or remove and the same apartment can't
	 * appear twice.
	 */
	private final Map<Long, Apartment> selectedApartments = new HashMap<>();
	private long societyId;
	private FlowLayout breadcrumbLayout, recipientsLayout;
	private View detailsBox;
	/**
	 * One grid position per level below the root; showNodeLevel trims it to depth + 1 entries.
	 */
	private List<Integer> path = new ArrayList<>();
	/**
	 * Non-null only while a node's apartment range is on screen; applyFilter filters within that
	 * range.
	 */
	private FlatTreeNode currentNode = null;
	private final Handler handler = new Handler();
	/**
	 * Index of the deepest path level shown, or -1 for the root node list.
	 */
	private int depth = -1;
	private FlatPickerHost host;
	/**
	 * True when the tree has no nodes, so the grid lists apartments directly and breadcrumbs are
	 * hidden.
	 */
	private boolean flatMode;
	private boolean multiSelect;
	private int pickerId;

	private void onCloseClicked(View view) {
		host.onSelectionDone(selectedApartments.values(), pickerId);
	}

	private void onClearClicked(View view) {
		if(searchText.isEmpty())
			return;
		searchField.setText("");
	}

	private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {

		// A row holds either an apartment or a tree node; a null apartment means a node.
		final FlatPickerAdapter.FlatPickerRow row = adapter.getItem(position);
		if(row.apartment != null) {
			// Multi-select toggles both the map entry and the row flag so that the grid and the
			// tags agree.
			if(multiSelect) {
				if (row.selected) {
					selectedApartments.remove(row.apartment.id);
				} else {
					selectedApartments.put(row.apartment.id, row.apartment);
				}
				row.selected = !row.selected;
				renderSelectedTags();
				adapter.notifyDataSetChanged();
			}
			else {
				// Single-select replaces any earlier choice and finishes at once.
				selectedApartments.clear();
				selectedApartments.put(row.apartment.id, row.apartment);
				host.onSelectionDone(selectedApartments.values(), pickerId);
			}
		}
		else {

			currentNode = null;
			// A non-negative startIndex marks a node that owns an apartment range; subList's end
			// is exclusive, hence +1, so startIndex 4 and endIndex 9 show six apartments.
			if (row.treeNode.startIndex >= 0) {
				adapter.populateApartments(treeResult.apartments.subList(row.treeNode.startIndex, row.treeNode.endIndex + 1),
						row.treeNode.fullName, selectedApartments.keySet(), null);
				currentNode = row.treeNode;
				adapter.notifyDataSetChanged();
			} else if (row.treeNode.children != null && !row.treeNode.children.isEmpty()) {
				adapter.populateFlatTree(row.treeNode.children);
				adapter.notifyDataSetChanged();
			}
			// The position is an index into the list now shown, which showNodeLevel and
			// renderBreadcrumbs use to walk back down from the root.
			path.add(position);
			++depth;
			renderBreadcrumbs();
		}
	}

	private void applyFilter() {

		if(treeResult == null)
			return;
		// At the root or in flat mode the search covers every apartment; inside a node it covers
		// only that node's range.
		if(flatMode || path.isEmpty()) {
			List<Apartment> apartments;

			// An empty search at the root restores the node grid instead of listing apartments.
			if(searchText.isEmpty()) {
				if (flatMode) {
					apartments = treeResult.apartments;
				} else {
					adapter.populateFlatTree(treeResult.nodes);

					adapter.notifyDataSetChanged();
					return;
				}
			}
			else
			{
				apartments = new ArrayList<>();

				for (Apartment apartment : treeResult.apartments) {
					if (apartment.shortName.toLowerCase().contains(searchText))
						apartments.add(apartment);
				}
			}
			adapter.populateApartments(apartments, true, selectedApartments.keySet(), null);
			adapter.notifyDataSetChanged();
		}
		else if(currentNode != null) {
			List<Apartment> apartments = treeResult.apartments.subList(currentNode.startIndex, currentNode.endIndex + 1);
			if(!searchText.isEmpty()) {
				List<Apartment> filteredList = new ArrayList<>();
				for (Apartment apartment : apartments) {
					if (apartment.shortName.toLowerCase().contains(searchText))
						filteredList.add(apartment);
				}
				apartments = filteredList;
			}
			adapter.populateApartments(apartments, true, selectedApartments.keySet(), null);
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Resetting depth to -1 makes showNodeLevel clear path and show the top-level nodes.
	 */
	private void onRootClicked(View view) {
		depth = -1;
		showNodeLevel();
	}

	/**
	 * The tag holds the Apartment set on the remove button in renderSelectedTags.
	 */
	private void onApartmentTagRemoved(View view) {
		final Apartment apartment = (Apartment) view.getTag();
		selectedApartments.remove(apartment.id);
		// Clears the matching row's flag too, so the grid stays in step with the map.
		adapter.deselectApartment(apartment.id);
		renderSelectedTags();
	}

	/**
	 * onCreate reads these arguments back into fields.
	 */
	static FlatPickerFragment newInstance(long societyId, boolean multiSelect, int pickerId) {
		final FlatPickerFragment mView = new FlatPickerFragment();
		final Bundle args = new Bundle();
		args.putLong("societyId", societyId);
		args.putInt("pickerId", pickerId);
		args.putBoolean("multiSelect", multiSelect);
		mView.setArguments(args);
		return mView;
	}

	/**
	 * Rebuilds the grid for the level given by depth and redraws the breadcrumbs.
	 */
	private void showNodeLevel() {
		 currentNode = null;
		 if(depth <= -1) {
		 	path.clear();
			adapter.populateFlatTree(treeResult.nodes);
			adapter.notifyDataSetChanged();
		 }
		 else {
			 List<FlatTreeNode> list = treeResult.nodes;
			 List<Integer> filteredPath = new ArrayList<>();
			 // Walks path from the root: with path [2, 0, 3] and depth 1, list becomes
			 // nodes[2].children[0].children and path becomes [2, 0].
			 for(int i = 0; i <= depth; ++i) {
			 	int index = path.get(i);
			 	filteredPath.add(index);
			 	list = list.get(index).children;
			 }
			 adapter.populateFlatTree(list);
			adapter.notifyDataSetChanged();
			// Drops entries deeper than depth so that later clicks append at the right level.
			path = filteredPath;
		 }
		renderBreadcrumbs();
	}
	/**
	 * Draws a root chip, then an arrow and a titled chip for each path entry, each chip tagged
	 * with its level index.
	 */
	private void renderBreadcrumbs() {

		breadcrumbLayout.removeAllViews();
		 final LayoutInflater inflater = getLayoutInflater();

		 View rootView = inflater.inflate(R.layout.inline_item_with_delete, breadcrumbLayout, false);
		 rootView.findViewById(R.id.tagValue).setVisibility(View.GONE);
		 ((ImageView) rootView.findViewById(R.id.removeTag)).setImageResource(R.drawable.select_flat);
		 rootView.setBackgroundColor(0);
		 rootView.setOnClickListener(this::onRootClicked);
		 breadcrumbLayout.addView(rootView);
		 int index = 0;
		 List<FlatTreeNode> list = treeResult.nodes;
		 for (int position : path) {
			 View separator = inflater.inflate(R.layout.inline_item_with_delete, breadcrumbLayout, false);
			 separator.findViewById(R.id.tagValue).setVisibility(View.GONE);
			 ((ImageView) separator.findViewById(R.id.removeTag)).setImageResource(R.drawable.arrow_right);
			 separator.setBackgroundColor(0);
			 breadcrumbLayout.addView(separator);

			 rootView = inflater.inflate(R.layout.inline_item_with_delete, breadcrumbLayout, false);
			 TextView nameLabel = rootView.findViewById(R.id.tagValue);
			 nameLabel.setTextColor(Color.BLACK);
			 ((ImageView) rootView.findViewById(R.id.removeTag)).setImageResource(R.drawable.select_society_block);
			 rootView.setBackgroundResource(R.drawable.rounded_corner_white_semi);

			 FlatTreeNode node = list.get(position);
			 nameLabel.setText(node.title);
			 rootView.setTag(index);
			 rootView.setOnClickListener(new View.OnClickListener() {

				 @Override
				 public void onClick(View v) {
					 int clickIndex = (Integer) v.getTag();
					 // Clicking the chip of the level already shown does nothing.
					 if(clickIndex == path.size() - 1)
						 return;
					 // Keeps levels 0..clickIndex and discards the deeper ones.
					 depth = clickIndex;
					 showNodeLevel();
				 }
			 });
			 breadcrumbLayout.addView(rootView);
			 // Moves down one level so that the next path position indexes into this node's
			 // children.
			 list = node.children;
			 ++index;
		 }
	}

	private void renderSelectedTags() {
		recipientsLayout.removeAllViews();
		 final LayoutInflater inflater = getLayoutInflater();
		List<Apartment> selectedList = new ArrayList<>(selectedApartments.values());
		// With no selection, a single chip without a remove button shows the "no flat" text.
		if(selectedList.isEmpty()) {
			View rootView = inflater.inflate(R.layout.inline_item_with_delete, recipientsLayout, false);
			TextView title = rootView.findViewById(R.id.tagValue);
			rootView.findViewById(R.id.removeTag).setVisibility(View.GONE);
			title.setText(getString(R.string.no_flat));
			recipientsLayout.addView(rootView);
		}
		else {
			// Sorts a copy, because the HashMap's value order is not meaningful.
			FilePicker.sortApartmentsByOrder(selectedList);
			for (Apartment apartment : selectedList) {
				View rootView = inflater.inflate(R.layout.inline_item_with_delete, recipientsLayout, false);
				TextView title = rootView.findViewById(R.id.tagValue);
				View closeBtn = rootView.findViewById(R.id.removeTag);
				closeBtn.setVisibility(View.VISIBLE);
				// The tag carries the apartment so that onApartmentTagRemoved knows which one to
				// drop.
				closeBtn.setTag(apartment);
				closeBtn.setOnClickListener(this::onApartmentTagRemoved);
				title.setText(apartment.shortName);
				recipientsLayout.addView(rootView);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			societyId = args.getLong("societyId");
			multiSelect = args.getBoolean("multiSelect");
			pickerId = args.getInt("pickerId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_flat_picker, container, false);

		// The host is taken from the activity only when none is set and the activity implements
		// FlatPickerHost.
		if(host == null && getActivity() instanceof FlatPickerHost)
			host = (FlatPickerHost)getActivity();

		rootView.findViewById(R.id.close).setOnClickListener(this::onCloseClicked);

		gridView = rootView.findViewById(android.R.id.list);
		recipientsLayout = rootView.findViewById(R.id.recipients);
		detailsBox = rootView.findViewById(R.id.detailsBox);
		breadcrumbLayout = rootView.findViewById(android.R.id.text1);
		searchField = rootView.findViewById(android.R.id.text2);
		emptyView = rootView.findViewById(android.R.id.empty);
		rootView.findViewById(R.id.clear_text).setOnClickListener(this::onClearClicked);

		adapter = new FlatPickerAdapter(getActivity());

		// The "floorGroup" preference, true by default, is passed to the tree request.
		boolean childViewMode = PreferenceStore.getPreferences(getActivity()).getBoolean("floorGroup", true);

		Call<FlatTreeResult> call = getClientHolder().loadingDialog.createService(ApartmentService.class).getApartmentTree(societyId, childViewMode);

		new ApiCallback<FlatTreeResult>(call, getClientHolder(), host.getRequestTracker()) {
			@Override
			public void onError(int code, String message) {
				host.showMessage(message);
			}

			@Override
			public void onSuccess(FlatTreeResult data) {
				// The response can arrive after the fragment has left its activity, so views are
				// not touched then.
				if(getActivity() == null)
					return;

				treeResult = data;
				if(!treeResult.apartments.isEmpty())
					emptyView.setText(getText(R.string.no_flat));

				final Set<Long> selectedIds = host.getSelectedIds();

				// Single-select with nothing preselected hides the details box.
				if(!multiSelect && (selectedIds == null || selectedIds.isEmpty())) {
					detailsBox.setVisibility(View.GONE);
				}

				flatMode = treeResult.nodes == null || treeResult.nodes.isEmpty();

				if(!flatMode) {
					// The synthetic "All" node spans every apartment; with 25 apartments its range
					// is 0..24, and it is inserted first in treeResult.nodes.
					FlatTreeNode rootNode = new FlatTreeNode();
					rootNode.title = getString(R.string.all);
					rootNode.startIndex = 0;
					rootNode.fullName = true;
					rootNode.endIndex = treeResult.apartments.size() - 1;

					treeResult.nodes.add(0, rootNode);

					adapter.populateFlatTree(treeResult.nodes);
					// The count lets the loop stop early: with 3 preselected ids it ends after the
					// third match.
					int selectionCount = selectedIds.size();

					for(Apartment apartment : treeResult.apartments) {
						if(selectionCount <= 0)
							break;
						if(selectedIds.contains(apartment.id)) {
							selectedApartments.put(apartment.id, apartment);
							--selectionCount;
						}
					}
					depth = -1;
					renderBreadcrumbs();
				}
				else {
					adapter.populateApartments(data.apartments, true, selectedIds, selectedApartments);
					breadcrumbLayout.setVisibility(View.GONE);
				}
				gridView.setEmptyView(emptyView);
				gridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				renderSelectedTags();
			}
		};
		gridView.setOnItemClickListener(this::onItemClicked);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The lowercase text is stored at once, but filtering waits until 600 ms pass with
				// no further edit.
				searchText = s.toString().toLowerCase();
				handler.removeCallbacks(searchRunnable);//New text box value. Remove old run and schedule new
				handler.postDelayed(searchRunnable, 600);
			}
		});
		searchRunnable = this::applyFilter;
		return rootView;
	}

	/**
	 * Returns the map's live values view, so later changes to the selection show through it.
	 */
	Collection<Apartment> getSelectedApartments() {
		return selectedApartments.values();
	}

	@Override
	public void refresh() {
		// Steps up one level: depth 1 goes to 0, depth 0 to the root (-1), and at the root the
		// selection is finished instead.
		int parentDepth = depth - 1;
		if(parentDepth < -1)
			host.onSelectionDone(selectedApartments.values(), pickerId);
		else {
			depth = parentDepth;
			showNodeLevel();
		}
	}
}
