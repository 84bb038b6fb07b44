/*
 * Shows a dialog that lists a society's vendors, filters them as the user types, and returns
 * either a chosen vendor or a new name and address to save. onCreate reads societyId and canSave
 * from the arguments before onCreateDialog builds the view, takes the listener from the activity
 * and starts the vendor request. When no vendor id is given, a default name fills the search field
 * and search text, so the first filter after loading already uses it. Clicking a row reports that
 * vendor, and the save button reports the typed name, the address and the all-society flag; each
 * of these dismisses the dialog.
 */
package com.branenex.app;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.branenex.model.Vendor;

import app.api.ApiCallback;
import app.api.VendorService;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.List;

public class VendorPickerDialog extends DialogHostFragment {


	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 * <p/>
	 */
	public interface VendorPickerListener {
		void onVendorSelected(Vendor vendor);

		void onVendorSaved(final String name, String address, boolean allSociety);
	}
	private VendorListAdapter vendorAdapter;
	/**
	 * Null until the request succeeds; applyFilter does nothing before then.
	 */
	private List<Vendor> vendors;
	/**
	 * Lowercased; the watcher also trims it, but the prefill from the arguments does not.
	 */
	private String searchText;
	private long societyId;
	/**
	 * Cleared in onDestroyView, so that the dialog holds no reference to the activity after its
	 * view is gone.
	 */
	private VendorPickerListener listener6;
	private ListView vendorList;
	private View emptyView, progressView;
	private ErrorHandler statusController;
	private EditText addressField;
	/**
	 * When false, the address field and the all-society checkbox are hidden.
	 */
	private boolean canSave;


	/**
	 * With no search text the adapter gets the whole list; otherwise it gets a new list of vendors
	 * whose lowercase name contains the text, so "ram" matches "Ramesh Traders".
	 */
	private void applyFilter() {
		if(vendors == null)
			return;
		List<Vendor> filteredItems = vendors;
		if (searchText != null && !searchText.isEmpty()) {
			List<Vendor> source = vendors;
			filteredItems = new ArrayList<>();
			for(Vendor vendor : source)
				if(vendor.name.toLowerCase().contains(searchText))
					filteredItems.add(vendor);
		}
		vendorAdapter.setSourceItems(filteredItems);
		vendorAdapter.notifyDataSetChanged();
	}

	/**
	 * The name is stored only if it is non-empty and the address only if it is non-null, so an
	 * empty default name leaves the search blank.
	 */
	static VendorPickerDialog newInstance(long societyId, long vendorId, boolean canSave, String defaultName, String defaultAddress) {
		final VendorPickerDialog vendorPickerDialog = new VendorPickerDialog();
		Bundle args = new Bundle();
		args.putLong("societyId", societyId);
		args.putLong("vendorId", vendorId);
		args.putBoolean("canSave", canSave);
		if (defaultName != null && !defaultName.isEmpty())
			args.putString("name", defaultName);
		if (defaultAddress != null)
			args.putString("address", defaultAddress);
		vendorPickerDialog.setArguments(args);
		return vendorPickerDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
		builder.setTitle("Vendor");

		final View mView = getActivity().getLayoutInflater().inflate(R.layout.fragment_exp_vendor_picker, null);
		builder.setView(mView);
		final FragmentActivity activity = getActivity();
		// The activity's listener takes priority; otherwise an already-set listener is kept, and
		// with neither the dialog throws.
		if (activity instanceof VendorPickerListener)
			listener6 = (VendorPickerListener) activity;
		else if (listener6 == null)
			throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
		vendorAdapter = new VendorListAdapter(getActivity());
		vendorList = mView.findViewById(android.R.id.list);
		emptyView = mView.findViewById(android.R.id.empty);
		progressView = mView.findViewById(android.R.id.progress);
		addressField = mView.findViewById(R.id.address);
		statusController = new ErrorHandler(vendorList);
		vendorList.setAdapter(vendorAdapter);

		final EditText searchField = mView.findViewById(android.R.id.text1);
		Bundle args = getArguments();
		if(args != null) {
			long vendorId = args.getLong("vendorId", 0);
			// The fields are pre-filled only when no vendor id above zero was passed.
			if(vendorId <= 0) {
				String nameFromArgs = args.getString("name", "");
				if (nameFromArgs != null && !nameFromArgs.isEmpty()) {
					// searchText is set directly because the watcher is added later and does not
					// see this setText.
					searchText = nameFromArgs.toLowerCase();
					searchField.setText(nameFromArgs);
					addressField.setText(args.getString("address", ""));
				}
			}
		}

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				searchText = s.toString().trim().toLowerCase();
				applyFilter();
			}
		});

		final CheckBox saveToAllCb = mView.findViewById(android.R.id.checkbox);

		mView.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-blank search is required, but the name passed on is the raw field text,
				// untrimmed.
				if (searchText != null && !searchText.isEmpty()) {
					listener6.onVendorSaved(searchField.getText().toString(), addressField.getText().toString(), saveToAllCb.isChecked());
					dismiss();
				} else {
					searchField.setError("Please enter a valid name");
					searchField.requestFocus();
				}
			}
		});
		// canSave was read in onCreate, which runs before onCreateDialog.
		if(!canSave) {
			addressField.setVisibility(View.GONE);
			saveToAllCb.setVisibility(View.GONE);
		}
		vendorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes the filtered list the adapter holds, not vendors.
				Vendor selected = (Vendor) vendorAdapter.getItem(position);
				listener6.onVendorSelected(selected);
				dismiss();
			}
		});
		Call<List<Vendor>> call = initState().loadingDialog.createService(VendorService.class).getVendors(societyId);
		new ApiCallback<List<Vendor>>(call, initState(), null) {
			@Override
			public void onError(int code, String message) {
				// The progress view is hidden on both failure and success.
				progressView.setVisibility(View.GONE);
				statusController.showError(message);
			}

			@Override
			public void onSuccess(List<Vendor> data) {
				vendors = data;
				progressView.setVisibility(View.GONE);
				// The empty view is attached only after loading, so it does not show while the
				// request is still running.
				vendorList.setEmptyView(emptyView);
				applyFilter();
			}
		};
		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			societyId = args.getLong("societyId");
			canSave = args.getBoolean("canSave");
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listener6 = null;
	}
}
