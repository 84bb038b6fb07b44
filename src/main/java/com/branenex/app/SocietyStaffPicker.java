/*
 * Shows a society's staff as a searchable list in a dialog fragment and reports the chosen entry
 * to a StaffPickerListener. onCreate reads the society id and the add-new flag that newInstance
 * put into the arguments, and onCreateView wires the views and starts the staff request. When the
 * request succeeds the full list is kept in allStaff, and refreshList passes it to the adapter,
 * filtered by the search text; each text change runs the same filter. Picking a row or pressing
 * the add button notifies the listener and dismisses the dialog.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.branenex.model.SocietyStaff;

import app.api.ApiCallback;
import app.api.StaffApi;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * View to list all staff in a society. Useful for picking staff from a list
 */
public class SocietyStaffPicker extends DialogHostFragment {

    /**
     * Callbacks for the outcome of a pick; onAddNewSelected covers both the add button and the
     * add-new row in the list.
     */
    public interface StaffPickerListener {
        void onStaffSelected(SocietyStaff selected);
        void onAddNewSelected();
    }

    /**
     * Comes from the host activity when it implements the interface, otherwise from setListener,
     * and is cleared in onDetach; while it is null, a row click shows an error toast.
     */
    private StaffPickerListener listener;
    private ListView listView;
    private StaffListAdapter staffAdapter;
    private View emptyView, progressView;
    private boolean showAddNew;
    private long societyId;
    /**
     * Trimmed and lower-cased by the text watcher; null until the user first types.
     */
    private String searchText;
    private ErrorHandler statusView;
    /**
     * Null until the staff request succeeds, which is how refreshList knows there is nothing to
     * show yet.
     */
    private List<SocietyStaff> allStaff;

    /**
     * Update adapter list based on search filter
     */
    private void refreshList() {

        if (allStaff == null)
            return;

        // With no search text the adapter is given allStaff itself, not a copy.
        List<SocietyStaff> displayList = allStaff;

        if (searchText != null && !searchText.isEmpty()) {
            // Example: the search "dri" keeps, in list order, a member whose role is "Driver" or
            // whose employee id contains "DRI".
            displayList = new ArrayList<SocietyStaff>();
            for(SocietyStaff m: allStaff) {
                // Search text is already trimmed and lower-cased, so name, role and employee id are
                // lower-cased to match case-insensitively; mobile is compared as typed. Name is not
                // null-checked, so every staff entry needs a name.
                if (m.name.toLowerCase().contains(searchText) ||
                        (m.empId != null && m.empId.toLowerCase().contains(searchText)) ||
                        (m.mobile != null && m.mobile.contains(searchText)) ||
                        (m.role != null && m.role.toLowerCase().contains(searchText)))
                    displayList.add(m);
            }
        }
        else {
            //Check if first item is a add new staff option
            if (showAddNew && !displayList.isEmpty() && allStaff.get(0).id > 0) {
                // Because displayList is allStaff here, this row is inserted into the cached list
                // itself. The id > 0 check on the first entry keeps a later refresh from inserting
                // it twice, and the click handler reads the row's unset id through its id <= 0
                // test as add-new. The row is added only when not searching and when staff exist.
                SocietyStaff addNewStaffOption = new SocietyStaff();
                addNewStaffOption.name = getString(R.string.add_new_staff_cap);
                addNewStaffOption.address = getString(R.string.add_staff_desc);
                addNewStaffOption.mobile="";
                displayList.add(0, addNewStaffOption);
            }
        }
        staffAdapter.updateStaff(displayList);
        // Makes the ListView redraw with the list just handed to the adapter.
        staffAdapter.notifyDataSetChanged();
    }

    /**
     * The keys written here must match the ones read in onCreate; fragment arguments are kept when
     * the fragment is re-created.
     */
    static SocietyStaffPicker newInstance(long societyId, boolean showAddOption) {
        SocietyStaffPicker picker = new SocietyStaffPicker();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        args.putBoolean("showAddNew", showAddOption);
        picker.setArguments(args);
        return picker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            societyId = args.getLong("societyId");
            showAddNew = args.getBoolean("showAddNew");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_society_staff_picker, container, false);

        final FragmentActivity activity = getActivity();

        if (activity == null)
            return root;

        // If the activity implements the interface, it replaces any listener passed earlier
        // through setListener.
        if (activity instanceof StaffPickerListener)
            listener = (StaffPickerListener) activity;

        // The adapter starts with no staff, and rows appear only after refreshList runs.
        staffAdapter = new StaffListAdapter(getActivity(), societyId, null);
        listView = (ListView) root.findViewById(android.R.id.list);
        emptyView = root.findViewById(android.R.id.empty);
        progressView = root.findViewById(android.R.id.progress);
        statusView = new ErrorHandler(listView);

        listView.setAdapter(staffAdapter);

        // When add-new is allowed, the button calls onAddNewSelected and dismisses the dialog,
        // even when there is no listener.
        if (showAddNew) {
            Button addButton = (Button) root.findViewById(android.R.id.button1);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAddNewSelected();
                    dismiss();
                }
            });

            addButton.setVisibility(View.VISIBLE);
        }

        //Set listeners
        EditText searchInput = (EditText) root.findViewById(android.R.id.text1);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchText = s.toString().trim().toLowerCase();
                // Before the staff has loaded, refreshList returns at once; the typed text is
                // still kept and applied when the data arrives.
                refreshList();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Notify if a user was selected
                if (listener != null) {
                    // The position indexes the adapter's current list, so while a search is active
                    // it refers to the filtered entries.
                    SocietyStaff selected = (SocietyStaff) staffAdapter.getItem(position);
                    if (selected.id <= 0)
                        listener.onAddNewSelected();
                    else
                        listener.onStaffSelected(selected);
                } else
                    Toast.makeText(getContext(), "Could not add staff. Please try again", Toast.LENGTH_SHORT).show();
                // The dialog is dismissed after every click, including when the toast reports a
                // missing listener.
                dismiss();
            }
        });

        //Call api to load all staff
        Retrofit retrofit = initState().retrofit;
        Call<List<SocietyStaff>> call = retrofit.create(StaffApi.class).getStaff(societyId);
        // The request is handed to ApiCallback together with initState(); the progress view is
        // hidden on both outcomes.
        new ApiCallback<List <SocietyStaff>> (call, initState(), null) {
            @Override
            public void onError(int status, String message) {
                //Hide progress and show error
                progressView.setVisibility(View.GONE);
                statusView.showError(message);
            }

            @Override
            public void onSuccess(List<SocietyStaff> data) {
                allStaff = data;
                // The empty view is attached only at this point, so the empty message cannot
                // appear while the request is still running.
                progressView.setVisibility(View.GONE);

                //Everything worked. Set empty message and list
                listView.setEmptyView(emptyView);
                refreshList();
            }
        };

        // getDialog is null when the fragment is not shown as a dialog, so the title request is
        // skipped in that case.
        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return root;
    }

    // Release the listener
    @Override
    public void onDetach() {
        super.onDetach();
        // After this, row clicks show the toast instead of calling a listener, until onCreateView
        // sets one again.
        this.listener = null;
    }

    public void setListener(StaffPickerListener listener) {
        this.listener = listener;
    }
}
