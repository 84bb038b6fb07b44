/*
 * A dialog that lists ticket handlers for one society and category, with a text box that narrows
 * the list. Newinstance stores the society, the category and the current selection as arguments.
 * onCreate reads them back, and onCreateView passes them to the adapter. Tapping a row reports the
 * handler's name, id and type to the hosting activity, then dismisses the dialog. The listener is
 * taken in onCreateView and cleared in onDetach.
 */
package com.branenex.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.branenex.model.TicketHandler;

public class TicketHandlerPickerFragment extends DialogHostFragment {
	/**
	 * selectedId and selectedType hold the current selection and are passed on to the adapter.
	 * Both default to 0 when the argument is missing, as does categoryId.
	 */
	private long societyId, categoryId, selectedId;
	private int selectedType;
	private OnHandlerPickedListener listener10;
	private TicketHandlerPickerAdapter adapter;

	/**
	 * perId and perType are stored under the selectedId and selectedType keys that onCreate reads.
	 */
	public static TicketHandlerPickerFragment newInstance(long societyId, long perId, int perType,
														  long categoryId) {
		TicketHandlerPickerFragment fragment = new TicketHandlerPickerFragment();
		Bundle args = new Bundle();
		args.putLong("societyId", societyId);
		args.putLong("selectedId", perId);
		args.putInt("selectedType", perType);
		args.putLong("categoryId", categoryId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			this.societyId = args.getLong("societyId");
			this.selectedId = args.getLong("selectedId", 0);
			this.selectedType = args.getInt("selectedType", 0);
			this.categoryId = args.getLong("categoryId", 0);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
					ViewGroup container,
					Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ticket_handler_picker,
				container, false);
		FragmentActivity activity = getActivity();
		// The host activity is checked when the view is created, not in onAttach. A host that does
		// not implement the listener makes the dialog throw before anything is shown.
		if (activity instanceof OnHandlerPickedListener) {
			listener10 = (OnHandlerPickedListener) activity;
		} else {
			throw new RuntimeException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
		adapter = new TicketHandlerPickerAdapter(initState(), getActivity(),
				societyId, selectedId, selectedType, categoryId);
		ListView memberList = (ListView) view.findViewById(R.id.memberList);
		EditText filterText = (EditText) view.findViewById(R.id.filterText);
		memberList.setAdapter(adapter);
		// Shown in place of the list whenever the adapter is empty, for example when the filter
		// matches no handler.
		memberList.setEmptyView(view.findViewById(android.R.id.empty));
		// Called while the view is still being created, before the dialog receives its content
		// view, which requestWindowFeature requires.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		memberList.setOnItemClickListener(this::onHandlerItemClick);

		filterText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Passes the box's whole current text to the adapter after every edit. The other
				// two watcher callbacks are left empty.
				TicketHandlerPickerFragment.this.adapter.filter(s.toString());
			}
		});
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.listener10 = null;
	}

	/**
	 * Reports the tapped handler to the host first, then closes the dialog.
	 */
	private void onHandlerItemClick(AdapterView l, View v, int position, long id) {
		TicketHandlerPickerAdapter.HandlerItem item = adapter.getItem(position);
		TicketHandler handler = item.handler;
		listener10.onHandlerSelected(handler.name, handler.handlerId, handler.handlerType);
		dismiss();
	}

	public interface OnHandlerPickedListener {
		void onHandlerSelected(String name, long handlerId, int handlerType);
	}
}
