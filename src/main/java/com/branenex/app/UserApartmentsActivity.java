/*
 * Lists the current user's apartments and lets them be opened, refreshed by a swipe, or deleted by
 * multi-selection. Each load first fetches the apartments through ApartmentService, then fetches
 * the user's societies so each row can show its society's name, and only then fills the rows that
 * the SimpleAdapter shows. For deletion, confirmDelete copies the checked positions and asks for
 * confirmation, deleteApartments sends one request per checked apartment, and pendingRequests
 * counts those still running so that the last success triggers a reload. The loading flag and
 * pendingRequests keep loads and delete batches from overlapping.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branenex.model.Apartment;
import com.branenex.model.Society;

import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.SocietyApi;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Displays a list of the current user's apartments.
 */
public class UserApartmentsActivity extends BaseActivity {
	
	/**
	 * The last list received; row positions in the list view match indexes here, which open and
	 * delete both rely on.
	 */
	private List<Apartment> apartments;
	private final List<Map<String, String>> rows = new ArrayList<>();
	private SimpleAdapter rowAdapter = null;
	private ListView apartmentList;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * True from the start of a load until the apartment request finishes, which makes repeated
	 * refreshes in that time do nothing.
	 */
	private boolean loading;
	private ErrorHandler errorHandler;
	/**
	 * Number of delete requests still running; confirmDelete refuses to start a batch while it is
	 * not zero.
	 */
	private AtomicInteger pendingRequests;
	
	private void deleteApartments(SparseBooleanArray checkedPositions) {
		int count = apartments.size();
		// Unchecked items may remain in the array with a false value, so only count the checked ones.
		int checkedCount = 0;
		for (int index = 0; index < checkedPositions.size(); ++index) {
			if (checkedPositions.valueAt(index)) {
				checkedCount++;
			}
		}
		// Set to the full count before any request is sent, so the first request to finish cannot
		// take it to zero while others are still to be sent.
		pendingRequests.set(checkedCount);
		for (int index = 0; index < count; ++index) {
			// get returns false for positions missing from the array, so every position up to the
			// list size can be tested.
			if (checkedPositions.get(index)) {
				Apartment apt = apartments.get(index);
				String url = "rest/apartments/" + apt.id;
				new ApiTask(url, initState(), this) {
					
					@Override
					protected void onError(int errorCode, String errorMessage) {
						// A failed delete lowers the count without reloading; a reload happens
						// only when the request that brings the count to zero succeeds.
						pendingRequests.decrementAndGet();
						errorHandler.showError(errorMessage);
					}
					
					@Override
					protected void onSuccess() {
						if (pendingRequests.decrementAndGet() == 0) {
							loadApartments();
						}
					}
				};
			}
		}
	}
	
	private void confirmDelete() {
		if (apartments == null || pendingRequests.get() != 0) {
			return;
		}
		// The action mode is finished right after this call, which clears the list's checks, so
		// the dialog works from a copy taken now.
		final SparseBooleanArray checkedPositions = apartmentList.getCheckedItemPositions().clone();
		DialogUtils.showMessageDialog(this, "Delete apartments", getString(R.string.are_you_sure), true, new DialogUtils.MessageListener() {
			
			@Override
			public void onAcknowledged() {
				deleteApartments(checkedPositions);
			}
		});
	}
	
	private void openApartment(int position) {
		Intent intent = new Intent(this, ViewFlatActivity.class);
		Apartment apt = apartments.get(position);
		intent.putExtra("apartmentId", apt.id);
		intent.putExtra("societyId", apt.societyId);
		startActivity(intent);
	}
	
	private void setupList() {
		ListView listView = apartmentList;
		// Modal multiple choice makes a long press start the action mode set up in onCreate, while
		// a plain tap still opens the apartment.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> listView, View v, int i, long multiChoiceId) {
				openApartment(i);
			}
		});
	}
	
	private ListAdapter getRowAdapter() {
		// Created once and bound to rows, so later changes only need notifyDataSetChanged.
		if (rowAdapter == null) {
			rowAdapter = new SimpleAdapter(this, rows, R.layout.user_apartment_list_item, 
				new String[] { "friendlyName", "ownership", "society" }, new int[] { R.id.friendlyName, R.id.ownership, R.id.society });
		}
		return rowAdapter;
	}
	
	private void loadApartments() {
		if (loading) {
			return;
		}
		swipeRefresh.setRefreshing(true);
		loading = true;
		Call<List<Apartment>> api = initState().loadingDialog.createService(ApartmentService.class).getCurrentUserApartments();
		// On success the spinner keeps running until populateRows finishes the societies request.
		new ApiCallback<List<Apartment>>(api, initState(), null) {
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				loading = false;
				// A finishing activity gets no UI update, but the flag is still reset.
				if (!isFinishing()) {
					swipeRefresh.setRefreshing(false);
					errorHandler.showError(errorMessage);
				}
			}
			
			@Override
			public void onSuccess(List<Apartment> response) {
				apartments = response;
				loading = false;
				if (!isFinishing()) {
					populateRows(apartments);
				}
			}
		};
	}
	
	private void populateRows(final List<Apartment> apartments) {
		rows.clear();
		// The list is emptied while the societies are fetched, so old rows are not shown beside
		// new data.
		rowAdapter.notifyDataSetChanged();
		long userId = SessionHelper.loadUser(this).id;
		Call<List<Society>> call = initState().loadingDialog.createService(SocietyApi.class).listUserSocieties(userId);
		
		new ApiCallback<List<Society>>(call, initState(), null) {
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				errorHandler.showError(errorMessage);
				swipeRefresh.setRefreshing(false);
			}
			
			@Override
			public void onSuccess(List<Society> societies) {
				final LongSparseArray<Society> societyMap = new LongSparseArray<>();
				for (Society society : societies) {
					societyMap.put(society.id, society);
				}
				for (Apartment apt : apartments) {
					Map<String, String> attrs = new HashMap<>(2);
					attrs.put("friendlyName", apt.shortName);
					attrs.put("ownership", DialogUtils.allocationStatusLabel(UserApartmentsActivity.this, apt.allocationStatus));
					// An apartment with no society id above 0, or whose society is not among the
					// user's, gets an empty society label.
					if (apt.societyId > 0) {
						Society society = societyMap.get(apt.societyId);
						if (society != null) {
							attrs.put("society", society.name);
						} else {
							attrs.put("society", "");
						}
					} else {
						attrs.put("society", "");
					}
					rows.add(attrs);
				}
				swipeRefresh.setRefreshing(false);
				rowAdapter.notifyDataSetChanged();
				// The empty view is attached only once rows have been built, so its message does
				// not show while the first load runs.
				apartmentList.setEmptyView(findViewById(android.R.id.empty));
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apartments);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		pendingRequests = new AtomicInteger();
		swipeRefresh = findViewById(R.id.swipeRefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadApartments();
			}
		});
		apartmentList = findViewById(R.id.apartments);
		// Selection is off until setupList switches the list to modal multiple choice at the end
		// of onCreate.
		apartmentList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		apartmentList.setMultiChoiceModeListener(new MultiChoiceCounterListener() {
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == R.id.action_delete) {
					confirmDelete();
					// The delete action takes a copy of the checks in confirmDelete before the
					// mode is closed here.
					mode.finish();
					return true;
				}
				return false;
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.menu_apartment_list_multiselect, menu);
				return true;
			}
		});
		errorHandler = new ErrorHandler(this);
		apartmentList.setAdapter(getRowAdapter());
		setupList();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reloads each time the activity becomes visible again, such as on return from the
		// apartment screen.
		loadApartments();
	}
}
