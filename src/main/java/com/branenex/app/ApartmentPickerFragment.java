/*
 * Shows a filterable list of apartments as a dialog and reports the chosen one. newInstance packs
 * the society id, user id and two flags into the arguments, and onCreate reads them back.
 * onCreateView then hands them to an ApartmentPickerAdapter, which supplies and filters the rows.
 * Typing in the filter box forwards the text to the adapter, and tapping a row passes its
 * Apartment to the selection listener and closes the dialog.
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

import com.branenex.model.Apartment;

/**
 * Displays a list of apartments for selection.
 */
public class ApartmentPickerFragment extends DialogHostFragment {
    /**
     * Both flags and both ids come from the arguments bundle in onCreate and are passed through to the
     * adapter.
     */
    private boolean showNoFlat, showAllSocietyApartments;
    private long societyId, userId;

    /**
     * Set by the caller through setSelectionListener and cleared in onDetach; it may be null, and
     * then a tap only closes the dialog.
     */
    private ApartmentPickerAdapter.ApartmentPickerListener selectionListener;

    private ApartmentPickerAdapter apartmentAdapter;

    public static ApartmentPickerFragment newInstance(long societyId, long userId, boolean showAllSocietyApartments, boolean showNoFlat) {
        ApartmentPickerFragment fragment = new ApartmentPickerFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        args.putLong("userId", userId);
        args.putBoolean("showAllSocietyApartments", showAllSocietyApartments);
        args.putBoolean("showNoFlat", showNoFlat);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, both ids stay 0 and both flags stay false.
        Bundle args = this.getArguments();
        if (args != null) {
            this.societyId = args.getLong("societyId");
            this.userId = args.getLong("userId");
            this.showAllSocietyApartments = args.getBoolean("showAllSocietyApartments");
            this.showNoFlat = args.getBoolean("showNoFlat");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_apartment_picker, container, false);
        // The adapter gets the listener held at this moment, so setSelectionListener must run
        // before the view is built for the adapter to see it; the click handler below reads the
        // field afresh on each tap.
        apartmentAdapter = new ApartmentPickerAdapter(initState(), getActivity(), this, societyId, userId, showAllSocietyApartments, showNoFlat, null, selectionListener);
        View emptyView = fragmentView.findViewById(android.R.id.empty);
        ListView listView = fragmentView.findViewById(R.id.apartmentList);
        listView.setEmptyView(emptyView);
        EditText filterText = fragmentView.findViewById(R.id.filterText);
        listView.setAdapter(apartmentAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (null != selectionListener) {
                    selectionListener.onApartmentSelected((Apartment) apartmentAdapter.getItem(position));
                }
                // The dialog is dismissed on every tap, whether or not a listener was notified.
                dismiss();
            }
        });
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, including deletions, so clearing the box passes an empty
                // string to the adapter.
                apartmentAdapter.setSearchText(s.toString());
            }
        });
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRetainInstance(false);
        return fragmentView;
    }

    public void setSelectionListener(ApartmentPickerAdapter.ApartmentPickerListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.selectionListener = null;
    }
}
