package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import app.api.ApiCallback;
import app.api.ApartmentService;

import com.branenex.model.ShallowReference;
import com.branenex.model.Society;

import retrofit2.Call;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SocietyApartmentPickerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SocietyApartmentPickerFragment extends BaseFragment {
	private SelectionListener listener;
	private ShallowReferenceAdapter adapter;

	private void loadApartments(Society society) {
		if (society == null || adapter == null) {
			// Nothing is requested until both a society and the adapter exist; the adapter is only
			// created when the view is built.
			return;
		}
		ApartmentService service = getClientHolder().loadingDialog.createService(ApartmentService.class);
		Call<List<ShallowReference>> listCall = service.getPublicApartments(society.id);
		// The request starts when the callback object is constructed, so the anonymous instance is
		// never stored. The null third argument means no request tracker is passed.
		new ApiCallback<List<ShallowReference>>(listCall, getClientHolder(), null) {
			@Override
			public void onError(int statusCode, String message) {
				listener.showError(message);
			}

			@Override
			public void onSuccess(List<ShallowReference> result) {
				// An empty result is reported straight back as a null selection instead of showing
				// an empty list, matching the listener contract for a society with no apartments.
				if (result.isEmpty()) {
					listener.onApartmentSelected(null);
				}
				else {
					adapter.setItems(result);
					adapter.notifyDataSetChanged();
				}      
			}
		};
	}

	@Override
	protected void onBroadcastReceived(Intent intent, int requestCode) {
		// Request code 93 reloads apartments for whichever society the listener currently reports;
		// other codes are ignored.
		switch (requestCode) {
			case 93:
				loadApartments(listener.getSociety());
				break;
		}
	}

	/**
	 * Callback interface for apartment selection
	 */
	public interface SelectionListener {
		/** Called when apartment is selected
		 * @param apartment selected apartment or null if the society has no apartments
		 */
		void onApartmentSelected(ShallowReference apartment);
		/** Show an error message
		 * @param message error message
		 */
		void showError(String message);
		/** Get currently selected society */
		Society getSociety();
	}

	public SocietyApartmentPickerFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment SocietyApartmentPickerFragment.
	 */
	public static SocietyApartmentPickerFragment newInstance() {
		SocietyApartmentPickerFragment fragment = new SocietyApartmentPickerFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// check that the containing activity has implemented callback
		if (context instanceof SelectionListener) {
			listener = (SelectionListener) context;
		}
		else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_join_society_apartment_selection, container, false);
		EditText search = (EditText) view.findViewById(R.id.search);
		ListView apartmentList = (ListView) view.findViewById(R.id.apartmentList);
		apartmentList.setEmptyView(view.findViewById(android.R.id.empty));

		// The adapter is created here, so any apartment load before the view exists is skipped by
		// the null check in loadApartments.
		adapter = new ShallowReferenceAdapter(getActivity(), true);
		apartmentList.setAdapter(adapter);
		apartmentList.setOnItemClickListener((parent, itemView, position, id) -> onApartmentClick(parent, itemView, position, id));

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-applies the search query to the adapter as typed, with no
				// debounce.
				adapter.setSearchQuery(s.toString());
			}
		});

		// The first load runs once the adapter exists, using the society the host currently holds.
		loadApartments(listener.getSociety());
		return view;
	}

	private void onApartmentClick(AdapterView parent, View itemView, int position, long id) {
		// The position maps directly to the adapter item, so the list must have no header rows.
		ShallowReference apt = adapter.getItem(position);
		listener.onApartmentSelected(apt);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The listener is dropped here, so callbacks that arrive later would find it null.
		listener = null;
	}
}
