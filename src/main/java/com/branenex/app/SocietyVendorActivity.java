/*
 * Drives a screen that creates, edits or just shows one vendor of a society. onCreate reads
 * vendorId and societyId from the intent. A non-positive vendorId builds a new Vendor locally, and
 * any other value fetches the vendor through VendorService. Both paths end in bindVendor, which
 * copies the shared vendor field into the form and reveals the management switch, ledger and TDS
 * pickers, and ticket-category chips according to session permissions. saveVendor copies the form
 * back into that same field and then either only rebinds (an unsaved new vendor) or sends an add
 * or update request. Category picks, chip removals and location results all change the shared
 * vendor before a save or a rebind.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.Ledger;
import com.branenex.model.PermissionDetails;
import com.branenex.model.TicketCategory;
import com.branenex.model.Vendor;
import com.branenex.model.WellKnownLedgerGroupIds;
import com.nex3z.flowlayout.FlowLayout;

import app.callback.TaskCallback;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.FilePicker;
import app.api.StringRecord;
import app.api.VendorService;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.List;

/**
 * Every handler reads and writes a single Vendor held in the vendor field, and the form views are
 * looked up once in onCreate.
 */
public class SocietyVendorActivity extends LocationPermissionActivity implements View.OnClickListener, TicketCategoryPickerFragment.CategorySelectListener {
    /**
     * Zero or negative means a vendor being created: the ledger list gains a leading create-new
     * row, category edits stay local, and saving calls addVendor instead of updateVendor.
     */
    private long vendorId;
    private long societyId;

    private EditText nameInput;
    private MobileNumberControl mobileInput;
    private EditText emailInput;
    private EditText panInput;
    private EditText descriptionInput;
    private EditText addressInput;
    private EditText pinCodeInput;
    private EditText cityInput;
    private EditText stateInput;
    private EditText countryInput;
    private SwitchCompat mgmtOnlySwitch;
    private View ledgerLabel;
    private Spinner ledgerSpinner;
    private View tdsLabel;
    private Spinner tdsTypeSpinner;
    private TextView categoryLabel;
    private FlowLayout categoryLayout;
    /**
     * Holds only the ledgers shown in the spinner, in spinner order, so a spinner position maps
     * back here directly, or with an offset of one when the create-new row is present.
     */
    private List<Ledger> ledgers;

    /**
     * True for new vendors, otherwise taken from the canSave extra; onCreateOptionsMenu reads it
     * to hide the save action.
     */
    private boolean editable;
    private ErrorHandler errorPresenter;
    private Vendor vendor;

    /**
     * Fetches the society's ledgers and fills the ledger spinner. bindVendor calls it only when
     * the user can manage expenses, so every rebind issues a fresh request.
     */
    private void loadLedgers() {
        Call<List<Ledger>> list = initState().retrofit.create(AccountingApi.class).listLedgers(societyId);
        new ApiCallback<List<Ledger>>(list, initState(), this) {
            @Override
            public void onError(int statusCode, String message) {
                errorPresenter.showError(message);
            }

            @Override
            public void onSuccess(List<Ledger> parsedData) {
                // Rebuilt on each response so the list stays aligned with the spinner values built
                // beside it.
                ledgers = new ArrayList<>();
                List<String> values = new ArrayList<>();
                if (vendorId <= 0) {
                    // New
                    values.add("<< CREATE NEW >>");
                }
                // index counts kept ledgers from zero, and selectedIndex defaults to row 0, which
                // is the create-new row for a new vendor.
                int index = -1;
                int selectedIndex = 0;
                for (Ledger v : parsedData) {
                    // Only ledgers in the creditor, payable and current-liability groups are
                    // offered as the vendor's payable ledger.
                    if (v.groupId == WellKnownLedgerGroupIds.SundryCreditors ||
                            v.groupId == WellKnownLedgerGroupIds.AccountsPayable ||
                            v.groupId == WellKnownLedgerGroupIds.CurrentLiabilities) {
                        ledgers.add(v);
                        values.add(v.name);
                        index++;
                        // Example: for a new vendor whose payableId matches the third kept ledger,
                        // index is 2 and the spinner row becomes 3. For an existing vendor it
                        // stays 2.
                        if (v.id == vendor.payableId) {
                            // Skip the "create new" entry when present
                            selectedIndex = vendorId <= 0 ? index + 1 : index;
                        }
                    }
                }
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                        SocietyVendorActivity.this, android.R.layout.simple_spinner_item, values);
                ledgerSpinner.setAdapter(spinnerArrayAdapter);
                // The preselection is applied before the listener is attached, and the listener
                // writes each chosen row back into vendor.payableId.
                ledgerSpinner.setSelection(selectedIndex);
                ledgerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Example: for a new vendor, position 0 sets payableId to -1 and position
                        // 3 reads ledgers.get(2). For an existing vendor the position indexes the
                        // list directly.
                        if (vendorId <= 0) {
                            if (position == 0) {
                                // new
                                vendor.payableId = -1;
                            } else {
                                vendor.payableId = ledgers.get(position - 1).id;
                            }
                        } else {
                            vendor.payableId = ledgers.get(position).id;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        };
    }

    /**
     * Runs as the confirm action from onCategorySelected. It switches to the all-tickets mode (1)
     * and saves without closing, but leaves the categories list untouched.
     */
    private void resetTicketCategory() {
        this.vendor.ticketCategory = 1;
        saveVendor(false);
    }

    /**
     * The view passed in is a chip's remove button, tagged by bindVendor with its TicketCategory.
     * Matching is by id, so the first entry with that id is removed, and when nothing matches no
     * save happens.
     */
    private void removeCategory(View view) {
        TicketCategory item = (TicketCategory) view.getTag();
        int index = -1;
        int i = 0;
        for (TicketCategory c : vendor.categories) {
            if (c.id == item.id) {
                index = i;
                break;
            }
            i++;
        }
        if (index >= 0) {
            this.vendor.categories.remove(index);
            saveVendor(false);
        }
    }

    /**
     * Copies every form field into vendor first, so a rebind afterwards keeps what the user typed.
     * closeOnSave is true from the toolbar save, which finishes the screen on success, and false
     * from category edits, which rebind instead.
     */
    private void saveVendor(boolean closeOnSave) {
        this.vendor.name = nameInput.getText().toString();
        this.vendor.dialCode1 = mobileInput.getDialCode();
        this.vendor.contact1 = mobileInput.getMobileNumber();
        this.vendor.email = emailInput.getText().toString();
        this.vendor.panNo = panInput.getText().toString();
        this.vendor.description = descriptionInput.getText().toString();
        this.vendor.address = addressInput.getText().toString();
        this.vendor.pinCode = pinCodeInput.getText().toString();
        this.vendor.city = cityInput.getText().toString();
        this.vendor.state = stateInput.getText().toString();
        this.vendor.country = countryInput.getText().toString();
        this.vendor.mgmtOnly = mgmtOnlySwitch.isChecked();

        // TDS type is read only while the spinner is shown, which needs the expenses permission.
        // Positions 0 to 2 map to the same tdsType values, and any other position leaves tdsType
        // unchanged.
        if (tdsTypeSpinner.getVisibility() == View.VISIBLE) {
            int index = tdsTypeSpinner.getSelectedItemPosition();
            switch (index) {
                case 0:
                    this.vendor.tdsType = 0;
                    break;
                case 1:
                    this.vendor.tdsType = 1;
                    break;
                case 2:
                    this.vendor.tdsType = 2;
                    break;
            }
        }
        // A new vendor is not sent on category changes. The form is only rebound to redraw the
        // chips, and the vendor is stored on the first toolbar save.
        if (!closeOnSave && vendorId <= 0) {
            bindVendor(this.vendor);
            return;
        }
        // An empty name makes the validator throw AppException with the field and the
        // required-field message, and the save stops here without a request.
        try {
            InputValidator.requireNotEmpty(this.vendor.name, nameInput, getString(R.string.error_field_required));
        } catch (AppException ex) {
            return;
        }

        // The vendor is good to save
        VendorService endpoint = initState().retrofit.create(VendorService.class);
        Call<Vendor> doneSignal;
        // The same form object goes to addVendor for a new vendor and to updateVendor for an
        // existing one.
        if (vendorId <= 0) {
            doneSignal = endpoint.addVendor(this.societyId, this.vendor);
        } else {
            doneSignal = endpoint.updateVendor(this.societyId, this.vendor);
        }
        new ApiCallback<Vendor>(doneSignal, initState(), this) {
            @Override
            public void onError(int statusCode, String message) {
                errorPresenter.showError(message);
            }

            @Override
            public void onSuccess(Vendor result) {
                // Announces the saved vendor through LocalBroadcastManager with action "action",
                // code 19 and the vendor extra. The server's returned vendor then replaces the
                // local one unless the screen closes.
                Intent intent = new Intent("action");
                intent.putExtra("code", 19);
                intent.putExtra("vendor", result);
                LocalBroadcastManager.getInstance(SocietyVendorActivity.this.getActivity()).sendBroadcast(intent);
                Toast.makeText(SocietyVendorActivity.this, R.string.details_saved, Toast.LENGTH_SHORT).show();
                if (closeOnSave) {
                    finish();
                } else {
                    bindVendor(result);
                }
            }
        };
    }

    /**
     * Replaces the shared vendor with result and pushes its fields into the views. It runs after
     * the initial load, after each save that does not close, and after local category edits on a
     * new vendor.
     */
    private void bindVendor(Vendor result) {
        this.vendor = result;
        // Bind
        nameInput.setText(this.vendor.name);
        mobileInput.setCountryAndNumber(this.vendor.dialCode1, this.vendor.contact1);
        emailInput.setText(this.vendor.email);
        panInput.setText(this.vendor.panNo);
        descriptionInput.setText(this.vendor.description);
        addressInput.setText(this.vendor.address);
        pinCodeInput.setText(this.vendor.pinCode);
        cityInput.setText(this.vendor.city);
        stateInput.setText(this.vendor.state);
        countryInput.setText(this.vendor.country);
        // tdsType values 0 to 2 select the matching spinner row, and any other value leaves the
        // current selection.
        switch (this.vendor.tdsType) {
            case 0:
                tdsTypeSpinner.setSelection(0);
                break;
            case 1:
                tdsTypeSpinner.setSelection(1);
                break;
            case 2:
                tdsTypeSpinner.setSelection(2);
                break;
        }
        // This method only ever sets these sections to VISIBLE, so a later bind never hides what
        // an earlier bind showed.
        final PermissionDetails permissions = SessionHelper.getPermissions(this, societyId);
        if (permissions.permissions.canManage()) {
            mgmtOnlySwitch.setVisibility(View.VISIBLE);
        }
        // The checked state is bound even when the switch stays hidden, so saveVendor writes back
        // the same mgmtOnly value.
        mgmtOnlySwitch.setChecked(this.vendor.mgmtOnly);

        if (permissions.permissions.canManageExpenses()) {
            ledgerLabel.setVisibility(View.VISIBLE);
            ledgerSpinner.setVisibility(View.VISIBLE);
            tdsLabel.setVisibility(View.VISIBLE);
            tdsTypeSpinner.setVisibility(View.VISIBLE);
            // loadLedgers preselects using vendor.payableId, so it must run after this.vendor has
            // been replaced above.
            loadLedgers();
        }
        if (permissions.permissions.canManageHelpDesk()) {
            this.categoryLabel.setVisibility(View.VISIBLE);
            this.categoryLayout.setVisibility(View.VISIBLE);
        }

        // Remove all category items, keeping the last child
        LayoutInflater inflater = getLayoutInflater();
        // Clears the chips from earlier binds but keeps the last child. New chips are inserted
        // before it, so it stays last. Example: with three chips plus one child, index 0 is
        // removed three times.
        int childCount = categoryLayout.getChildCount();
        while (childCount > 1) {
            categoryLayout.removeViewAt(0);
            childCount--;
        }
        // Per these branches, ticketCategory 2 means specific categories, 1 means all ticket
        // types, and any other value means none.
        switch (this.vendor.ticketCategory) {
            case 2:
                // Dropping to 0 here changes only the local vendor, and the server sees it only if
                // a later save sends it.
                if (this.vendor.categories == null || this.vendor.categories.isEmpty()) {
                    // No categories left, fall back to none
                    this.vendor.ticketCategory = 0;
                    final View autoAdded = inflater.inflate(R.layout.inline_item_with_delete, categoryLayout, false);
                    TextView categoryName = autoAdded.findViewById(R.id.tagValue);
                    View removeButton = autoAdded.findViewById(R.id.removeTag);
                    categoryName.setText(R.string.none);
                    removeButton.setVisibility(View.GONE);
                    categoryLayout.addView(autoAdded, 0);
                } else {
                    // Add all categories of this vendor.
                    int position = 0;
                    for (TicketCategory c : vendor.categories) {
                        View view = inflater.inflate(R.layout.inline_item_with_delete, categoryLayout, false);
                        TextView categoryName = view.findViewById(R.id.tagValue);
                        View removeButton = view.findViewById(R.id.removeTag);
                        categoryName.setText(c.name);
                        removeButton.setTag(c);
                        // Each remove button carries its own category as a tag, and removeCategory
                        // reads that tag to find the entry to drop.
                        removeButton.setOnClickListener(view1 -> removeCategory(view1));
                        // Incrementing position keeps the chips in list order, ahead of the
                        // retained last child.
                        categoryLayout.addView(view, position++);
                    }
                }
                break;
            case 1:
                View view = inflater.inflate(R.layout.inline_item_with_delete, categoryLayout, false);
                TextView categoryName = view.findViewById(R.id.tagValue);
                View removeButton = view.findViewById(R.id.removeTag);
                categoryName.setText("All Types of Tickets");
                removeButton.setVisibility(View.GONE);
                categoryLayout.addView(view, 0);
                break;
            default:
                View autoAdded = inflater.inflate(R.layout.inline_item_with_delete, categoryLayout, false);
                TextView categoryNameNone = autoAdded.findViewById(R.id.tagValue);
                View removeButtonNone = autoAdded.findViewById(R.id.removeTag);
                categoryNameNone.setText(R.string.none);
                removeButtonNone.setVisibility(View.GONE);
                categoryLayout.addView(autoAdded, 0);
                break;
        }
    }

    @Override
    protected void onLocationReceived(double lat, double lng) {
        this.vendor.longitude = lng;
        this.vendor.latitude = lat;
        new AddressLookup(this, lat, lng, new TaskCallback<List<StringRecord>>() {
            @Override
            protected void onWarn(int code, String message) {

            }

            private void applyAddress(StringRecord v) {
                if (v.value1 != null) {
                    countryInput.setText(v.value1);
                }
                if (v.value2 != null) {
                    cityInput.setText(v.value2);
                }
                if (v.value3 != null) {
                    pinCodeInput.setText(v.value3);
                }
                if (v.value4 != null) {
                    stateInput.setText(v.value4);
                }
            }

            @Override
            protected void onSuccess(List<StringRecord> data) {
                if (data.isEmpty()) {
                    return;
                }
                // Several results are merged into one record, and the view updates are posted with
                // runOnUiThread. An empty result list changes nothing.
                StringRecord v = AddressLookup.mergeResults(data);
                runOnUiThread(() -> applyAddress(v));
            }
        });
    }

    @Override
    public void onCategorySelected(TicketCategory selectedCategory) {
        if (selectedCategory.id > 0) {
            boolean containsCategory = false;
            if (this.vendor.categories == null) {
                this.vendor.categories = new ArrayList<>();
            }

            // The mode switches to 2 even when the category is a duplicate. In that case there is
            // no save, so the change stays local until a later save.
            this.vendor.ticketCategory = 2;
            for (TicketCategory category : this.vendor.categories) {
                if (category.id == selectedCategory.id) {
                    containsCategory = true;
                    break;
                }
            }
            if (!containsCategory) {
                this.vendor.categories.add(selectedCategory);
                saveVendor(false);
            }
            return;
        }

        // When specific categories exist, the user confirms first and resetTicketCategory applies
        // the change. Otherwise the mode switches to 1 and saves at once.
        if (this.vendor.ticketCategory == 2
                && this.vendor.categories != null && !this.vendor.categories.isEmpty()) {
            // Confirm before discarding previous selections
            DialogUtils.showMessageDialog(this, getString(R.string.are_you_sure), "",
                    true,
                    this::resetTicketCategory);
        } else {
            this.vendor.ticketCategory = 1;
            saveVendor(false);
        }
    }

    @Override
    public void onClick(View view) {
        // button1 opens the category picker for this society, and its choice comes back through
        // onCategorySelected.
        if (view.getId() == android.R.id.button1) {
            TicketCategoryPickerFragment.newInstance(societyId, true, true).show(getSupportFragmentManager(), "editCategory");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_vendor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final Intent intent = getIntent();
        // A missing extra defaults to 0, which the checks below treat as creating a new vendor.
        this.vendorId = intent.getLongExtra("vendorId", 0);
        this.societyId = intent.getLongExtra("societyId", 0);
        boolean createAsMgmtOnly = intent.getBooleanExtra("mgmtOnly", false);

        this.nameInput = findViewById(R.id.name);
        this.mobileInput = findViewById(R.id.mobileNo);
        this.emailInput = findViewById(R.id.email);
        this.panInput = findViewById(R.id.pan);
        this.descriptionInput = findViewById(R.id.description);
        this.addressInput = findViewById(R.id.address);
        this.pinCodeInput = findViewById(R.id.pin_code);
        this.cityInput = findViewById(R.id.city);
        this.stateInput = findViewById(R.id.state);
        this.countryInput = findViewById(R.id.country);
        this.mgmtOnlySwitch = findViewById(R.id.switch1);
        this.ledgerLabel = findViewById(R.id.ledgerLabel);
        this.ledgerSpinner = findViewById(R.id.ledgers);
        this.tdsLabel = findViewById(R.id.tdsLabel);
        this.tdsTypeSpinner = findViewById(R.id.tdsType);
        this.categoryLabel = findViewById(R.id.label1);
        this.categoryLayout = findViewById(R.id.category);
        findViewById(android.R.id.button1).setOnClickListener(this);

        this.errorPresenter = new ErrorHandler(this);

        // A new vendor belongs to the society from the intent and takes its management-only flag
        // from the mgmtOnly extra.
        if (this.vendorId <= 0) {
            // Add vendor
            this.editable = true;
            this.vendor = new Vendor();
            this.vendor.societyId = this.societyId;
            this.vendor.mgmtOnly = createAsMgmtOnly;
            // Location is requested before binding, and the lookup result fills the address fields
            // later through onLocationReceived.
            requestLocation();
            bindVendor(this.vendor);
        } else {
            // Edit/View vendor
            this.editable = intent.getBooleanExtra("canSave", false);
            // In view-only mode the text fields become selectable but read-only, and the mobile
            // control only dismisses its keyboard.
            if (!this.editable) {
                // View Only mode
                this.setTitle(getString(R.string.view_vendor));
                FilePicker.makeSelectableReadOnly(nameInput);
                mobileInput.dismissKeyboard();
                FilePicker.makeSelectableReadOnly(emailInput);
                FilePicker.makeSelectableReadOnly(panInput);
                FilePicker.makeSelectableReadOnly(descriptionInput);
                FilePicker.makeSelectableReadOnly(addressInput);
                FilePicker.makeSelectableReadOnly(pinCodeInput);
                FilePicker.makeSelectableReadOnly(cityInput);
                FilePicker.makeSelectableReadOnly(stateInput);
                FilePicker.makeSelectableReadOnly(countryInput);
            } else {
                this.setTitle(getString(R.string.edit_vendor));
            }
            // Load from cloud
            VendorService endpoint = initState().retrofit.create(VendorService.class);
            Call<Vendor> doneSignal = endpoint.getVendor(this.societyId, this.vendorId);
            new ApiCallback<Vendor>(doneSignal, initState(), this) {
                @Override
                public void onError(int statusCode, String message) {
                    errorPresenter.showError(message);
                }

                @Override
                public void onSuccess(Vendor result) {
                    bindVendor(result);
                }
            };
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_society_vendor, menu);
        // The save action is hidden for read-only viewing, so saveVendor can only run through
        // category edits there.
        if (!this.editable) {
            menu.findItem(R.id.action_save).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // The toolbar save is the only caller that closes the screen after a successful save.
            saveVendor(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
