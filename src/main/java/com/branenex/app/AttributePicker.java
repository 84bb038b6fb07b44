/*
 * Shows a dialog that lists a society's global item attributes. The user can pick one, filter the
 * list by typing a name, create a new attribute, edit one or delete one. onCreateDialog binds the
 * views and starts loadAttributes. The loaded list feeds both the adapter (through
 * filterAttributes) and the existingNames set used for unique-name checks. Picking an item or
 * saving a new attribute hands an ItemAttribute to selectListener and closes the dialog, while
 * edits and deletes go to the server and broadcast a local "action" intent on success.
 */
package com.branenex.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.ItemAttribute;

import app.api.ApiCallback;
import app.api.ApartmentService;
import app.api.SocietyApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;

public class AttributePicker extends DialogHostFragment implements AttributeListAdapter2.AttributeActionListener {
    private AttributeListAdapter2 attributeAdapter;
    /**
     * Receives the picked or newly built attribute. newInstance sets it; failing that, onAttach
     * takes it from the host, and onDestroy clears it.
     */
    private AttributePicker.AttributeSelectListener selectListener;
    private long societyId;
    /**
     * Holds the full list from the last successful load. It stays null until then, which makes
     * filterAttributes a no-op.
     */
    private List<ItemAttribute> attributes;
    private ListView attributeList;
    /**
     * Trimmed, lower-cased text of the name field, used as the filter; null or empty shows every
     * attribute.
     */
    private String searchText;
    private EditText nameInput;
    private EditText uniqueNameInput;
    private Spinner typeSpinner;
    private EditText prefixInput;
    private EditText suffixInput;
    private View progressView;
    private ErrorHandler progressHandler;
    /**
     * Unique names of the loaded attributes, matched exactly in saveAttribute before any
     * case-insensitive check.
     */
    private Set<String> existingNames;
    private Button saveButton;
    private SwitchCompat mgmtOnlySwitch;
    private View emptyView;
    /**
     * Non-null while the form edits an existing attribute. It stops name typing from filtering and
     * routes Save to the update request.
     */
    private ItemAttribute editingAttribute = null;

    /**
     * Matches case-insensitively by lower-casing each friendly name and testing it against the
     * already lower-cased search text; for example, a search of "park" keeps "Parking Slot".
     */
    private void filterAttributes() {
        if (attributes == null)
            return;
        List<ItemAttribute> list = attributes;
        if (searchText != null && !searchText.isEmpty()) {
            list = new ArrayList<>();
            for (ItemAttribute attr : attributes) {
                if (attr.friendlyName.toLowerCase().contains(searchText)) {
                    list.add(attr);
                }
            }
        }
        // With no active search the adapter gets the full attributes list object itself; otherwise
        // it gets a new filtered list.
        attributeAdapter.setSourceItems(list);
        attributeAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the society's global attributes and, on success, rebuilds both the shown list and
     * existingNames. It runs when the dialog is created and again after each delete.
     */
    private void loadAttributes() {
        progressView.setVisibility(View.VISIBLE);
        Call<List<ItemAttribute>> call = initState().retrofit
                .create(SocietyApi.class).getGlobalAttributes(societyId);
        new ApiCallback<List<ItemAttribute>>(call, initState(), null) {
            @Override
            public void onError(int code, String message) {
                progressView.setVisibility(View.GONE);
                progressHandler.showError(message);
            }

            @Override
            public void onSuccess(List<ItemAttribute> result) {
                attributes = result;
                existingNames = new HashSet<>();
                for (ItemAttribute attr : attributes) {
                    existingNames.add(attr.name);
                }
                progressView.setVisibility(View.GONE);
                // The empty view is attached only now, so the empty message does not show while
                // the first request is still running.
                attributeList.setEmptyView(emptyView);
                filterAttributes();
            }
        };
    }

    // Save button click handler for Save and Update
    private void saveAttribute(View view) {
        // The friendly name is trimmed, but the unique name read below is not, so surrounding
        // spaces stay part of the unique name that is checked and saved.
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameInput.setError("Please enter a valid name");
            nameInput.requestFocus();
            return;
        }

        String uniq = uniqueNameInput.getText().toString();
        if (uniq.isEmpty()) {
            uniqueNameInput.setError("Please enter a valid unique name");
            uniqueNameInput.requestFocus();
            return;
        }

        // A new attribute may not reuse any loaded unique name. When editing, the name clashes
        // only if an attribute with a different id has it, ignoring case. For example, keeping
        // "area" on the attribute with id 5 passes, because the only match is id 5 itself.
        if (existingNames != null && existingNames.contains(uniq)) {
            boolean found = false;
            if (editingAttribute != null) {
                for (ItemAttribute attr : attributes) {
                    if (attr.id != editingAttribute.id && attr.name.equalsIgnoreCase(uniq)) {
                        found = true;
                        break;
                    }
                }
            } else {
                found = true;
            }
            if (found) {
                uniqueNameInput.setError("Unique name is already used by another attribute");
                uniqueNameInput.requestFocus();
                return;
            }
        }


        // Update the Attribute
        if (editingAttribute != null) {
            // The type is not copied from the spinner on this path; onEditClick disables the
            // spinner so an edit keeps the attribute's existing type.
            editingAttribute.friendlyName = name;
            editingAttribute.name = uniq;
            editingAttribute.prefix = prefixInput.getText().toString();
            editingAttribute.suffix = suffixInput.getText().toString();
            editingAttribute.mgmtOnly = mgmtOnlySwitch.isChecked();
            // Sends the whole edited attribute to the update endpoint, keyed by society id and
            // attribute id.
            Call<ItemAttribute> call = initState().retrofit.create(ApartmentService.class).updateGlobalAttribute(societyId,
                    editingAttribute.id,
                    editingAttribute);
            progressView.setVisibility(View.VISIBLE);
            new ApiCallback<ItemAttribute>(call, initState(), null) {
                @Override
                public void onError(int code, String message) {
                    progressView.setVisibility(View.GONE);
                    progressHandler.showError(message);
                }

                @Override
                public void onSuccess(ItemAttribute result) {
                    // The fragment may have been detached while the request ran; without a context
                    // the toast and broadcast cannot be made, so the result is dropped.
                    if (AttributePicker.this.getContext() == null)
                        return;
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(AttributePicker.this.getContext(), "Attribute updated", Toast.LENGTH_SHORT).show();
                    // Notify other screens that attributes changed
                    Intent intent = new Intent("action");
                    // The delete path sends the same "action" intent with this code, so receivers
                    // refresh after either change.
                    intent.putExtra("code", 87);
                    LocalBroadcastManager.getInstance(AttributePicker.this.getContext()).sendBroadcast(intent);
                    dismiss(); // Close the dialog
                }
            };
            return;
        }

        // A new attribute is not sent to the server here. It is only built, with canChange set to
        // true, and handed to the listener.
        ItemAttribute attribute = new ItemAttribute();
        attribute.friendlyName = name;
        attribute.name = uniq;
        attribute.canChange = true;
        // Spinner positions 1 to 6 map to the same type numbers. Any other position, including -1
        // when nothing is selected, gives type 0.
        switch (typeSpinner.getSelectedItemPosition()) {
            case 1:
                attribute.type = 1;
                break;
            case 2:
                attribute.type = 2;
                break;
            case 3:
                attribute.type = 3;
                break;
            case 4:
                attribute.type = 4;
                break;
            case 5:
                attribute.type = 5;
                break;
            case 6:
                attribute.type = 6;
                break;
            default:
                attribute.type = 0;
                break;
        }
        attribute.prefix = prefixInput.getText().toString();
        attribute.suffix = suffixInput.getText().toString();
        attribute.mgmtOnly = mgmtOnlySwitch.isChecked();
        // Requires a listener from newInstance or onAttach.
        selectListener.onAttributeSelected(attribute); // callback for create new
        dismiss(); // Close the dialog
    }

    // List item click handler: returns the chosen attribute
    private void onAttributeClicked(AdapterView<?> a, View v, int i, long id) {
        // Position i indexes the adapter's current filtered list, not the full attributes list.
        ItemAttribute attribute = attributeAdapter.getItem(i);
        selectListener.onAttributeSelected(attribute); // callback for selected
        dismiss(); // Close the dialog
    }

    /**
     * The listener is a plain field, not part of the arguments. A fragment recreated by the system
     * reports to its host activity instead, when that activity is a listener.
     */
    static AttributePicker newInstance(long societyId, AttributePicker.AttributeSelectListener listener) {
        AttributePicker list = new AttributePicker();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        list.setArguments(args);

        // let us have a reference to the selection listener
        list.selectListener = listener;

        return list;
    }

    /**
     * Asks for confirmation first because the delete removes the attribute from every flat; only
     * acknowledging the dialog issues the request.
     */
    @Override
    public void onDeleteClick(long id) {
        DialogUtils.showMessageDialog(
                getContext(), "Delete Attribute", "This will delete attribute from all the flats if assigned.\n\n" +
                        "If you want to delete attribute for a specific flat you should click on attribute in that flat and " +
                        "select delete option.\n\nDo you want to delete for all flats?", true, new DialogUtils.MessageListener() {
                    @Override
                    public void onAcknowledged() {
                        progressView.setVisibility(View.VISIBLE);
                        // The delete request is addressed by a path built from the society id and
                        // the attribute id.
                        new ApiTask("rest/societies/" + societyId + "/attributes/global/" + id,
                                initState(), null) {
                            @Override
                            protected void onError(int code, String message) {
                                progressView.setVisibility(View.GONE);
                                progressHandler.showError(message);
                            }

                            @Override
                            protected void onSuccess() {
                                if (AttributePicker.this.getContext() == null)
                                    return;
                                progressView.setVisibility(View.GONE);
                                // Reloading refreshes both the list and existingNames, so the
                                // deleted unique name can be reused.
                                loadAttributes();
                                Intent intent = new Intent("action");
                                intent.putExtra("code", 87);
                                LocalBroadcastManager.getInstance(AttributePicker.this.getContext()).sendBroadcast(intent);
                                Toast.makeText(AttributePicker.this.getContext(), "Attribute Deleted", Toast.LENGTH_SHORT).show();
                            }
                        };
                    }
                });
    }

    /**
     * Builds the dialog from fragment_attribute_picker. Every view and the adapter are bound
     * before loadAttributes, so its callbacks find progressView, the list and the adapter in
     * place.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialogTheme)
                .setTitle("Attribute");

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_attribute_picker, null);
        builder.setView(view);

        // Wire up views and listeners
        attributeAdapter = new AttributeListAdapter2(getActivity(), this);
        attributeList = (ListView) view.findViewById(android.R.id.list);
        emptyView = view.findViewById(android.R.id.empty);
        nameInput = view.findViewById(android.R.id.text1);
        uniqueNameInput = view.findViewById(android.R.id.text2);
        typeSpinner = view.findViewById(R.id.dataList);
        prefixInput = view.findViewById(R.id.prefix);
        suffixInput = view.findViewById(R.id.suffix);
        progressView = view.findViewById(android.R.id.progress);
        mgmtOnlySwitch = view.findViewById(android.R.id.checkbox);
        // Errors are shown through a handler anchored on the list view.
        progressHandler = new ErrorHandler(attributeList);
        attributeList.setAdapter(attributeAdapter);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // In create mode, typing in the name field doubles as a search. In edit mode the
                // list is emptied, so filtering is skipped.
                if (editingAttribute != null)
                    return; // if editing, no need for filter
                searchText = s.toString().trim().toLowerCase();
                filterAttributes();
            }
        });
        saveButton = view.findViewById(android.R.id.button1);
        // The save button is a plain view button rather than a builder button, so an early return
        // from validation leaves the dialog open.
        saveButton.setOnClickListener(v -> this.saveAttribute(v));
        attributeList.setOnItemClickListener((a, v, i, id) -> this.onAttributeClicked(a, v, i, id));
        loadAttributes();
        return builder.create();
    }

    /**
     * Falls back to the host activity as listener only when none was set, which covers a fragment
     * recreated without the field that newInstance sets.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (selectListener == null && context instanceof AttributeSelectListener)
            selectListener = (AttributeSelectListener) context;
    }

    /**
     * societyId stays 0 when no arguments were supplied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            societyId = args.getLong("societyId");
        }
    }

    /**
     * Drops the listener reference so the destroyed fragment no longer points at its host.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        selectListener = null;
    }
    /**
     * Switches the form to edit mode. editingAttribute is set before setText, so the name watcher
     * returns early instead of filtering on the loaded name.
     */
    @Override
    public void onEditClick(ItemAttribute attr) {
        // Handle edit click for this attribute
        editingAttribute = attr;
        nameInput.setText(attr.friendlyName);
        uniqueNameInput.setText(attr.name);
        prefixInput.setText(attr.prefix);
        suffixInput.setText(attr.suffix);
        // Types 1 to 6 select the same spinner position; any other type shows position 0.
        switch (attr.type) {
            default:
                typeSpinner.setSelection(0);
                break;
            case 1:
                typeSpinner.setSelection(1);
                break;
            case 2:
                typeSpinner.setSelection(2);
                break;
            case 3:
                typeSpinner.setSelection(3);
                break;
            case 4:
                typeSpinner.setSelection(4);
                break;
            case 5:
                typeSpinner.setSelection(5);
                break;
            case 6:
                typeSpinner.setSelection(6);
                break;
        }
        // The spinner is locked because the update path never reads it.
        typeSpinner.setEnabled(false);
        mgmtOnlySwitch.setChecked(attr.mgmtOnly);
        saveButton.setText("Update Tag");
        searchText = null;
        // Emptying the adapter hides the list while editing. searchText is cleared, so a later
        // filter shows every attribute.
        attributeAdapter.setSourceItems(new ArrayList<>());
        attributeAdapter.notifyDataSetChanged();
    }

    /**
     * Called both for a picked existing attribute and for a newly built one.
     */
    interface AttributeSelectListener {
        void onAttributeSelected(ItemAttribute attribute);
    }
}
