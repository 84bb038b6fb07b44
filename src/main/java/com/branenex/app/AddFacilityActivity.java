/*
 * Lets a user define a new bookable facility for a society and send it to the server. onCreate
 * restores a serialized SocietyFacility from saved state or builds one with default booking
 * limits, then fills the form from it. onClick handles each tap: it writes a slot length into
 * facility.slotMinutes and repaints the slot row through updateSlotButtons, opens
 * BlockPickerDialog, or checks the form and posts it. The facility object is the working state
 * shared by these steps, and onSaveInstanceState writes it back to the bundle. After a successful
 * create it broadcasts the new id, opens ViewFacilityActivity and closes itself.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyFacility;

import app.api.ApiCallback;
import app.api.FacilityApi;

import java.text.NumberFormat;
import java.text.ParseException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AddFacilityActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Working copy edited by the form and the slot buttons; it is the body posted by
     * createFacility and the object kept across recreation.
     */
    private SocietyFacility facility;
    private long societyId;
    private EditText nameField;
    private EditText descriptionField;
    private EditText buildingField;
    private EditText floorField;
    private View book30View;
    private View book60View;
    private View bookDayView;
    private View bookCustomView;
    private View toBoxView;
    private EditText customSizeField;

    /**
     * True while the custom slot length is chosen, in which case save reads the length from
     * customSizeField rather than keeping facility.slotMinutes as it is.
     */
    private boolean customSelected;
    /**
     * Label of the picked block, kept so it can be saved and put back into buildingField after
     * recreation.
     */
    private String blockName="";
    private ErrorHandler messageHandler;

    /**
     * Highlights one of the four slot buttons from facility.slotMinutes: 30, 60 and 1440 have
     * their own buttons, and any other value counts as custom, which also shows toBoxView and
     * writes the value into customSizeField. customSelected is recomputed here, so in onCreate
     * this call replaces the restored flag.
     */
    private void updateSlotButtons(){
        switch (facility.slotMinutes){
            case 30: book30View.setBackgroundResource(R.drawable.rounded_corner_blue);
                book60View.setBackgroundResource(R.drawable.rounded_corner_white);
                bookDayView.setBackgroundResource(R.drawable.rounded_corner_white);
                bookCustomView.setBackgroundResource(R.drawable.rounded_corner_white);
                toBoxView.setVisibility(View.GONE);
                customSelected = false;
                break;
            case 60: book30View.setBackgroundResource(R.drawable.rounded_corner_white);
                book60View.setBackgroundResource(R.drawable.rounded_corner_blue);
                bookDayView.setBackgroundResource(R.drawable.rounded_corner_white);
                bookCustomView.setBackgroundResource(R.drawable.rounded_corner_white);
                toBoxView.setVisibility(View.GONE);
                customSelected = false;
                break;
            case 1440: book30View.setBackgroundResource(R.drawable.rounded_corner_white);
                book60View.setBackgroundResource(R.drawable.rounded_corner_white);
                bookDayView.setBackgroundResource(R.drawable.rounded_corner_blue);
                bookCustomView.setBackgroundResource(R.drawable.rounded_corner_white);
                toBoxView.setVisibility(View.GONE);
                customSelected = false;
                break;
            default: book30View.setBackgroundResource(R.drawable.rounded_corner_white);
                book60View.setBackgroundResource(R.drawable.rounded_corner_white);
                bookDayView.setBackgroundResource(R.drawable.rounded_corner_white);
                bookCustomView.setBackgroundResource(R.drawable.rounded_corner_blue);
                toBoxView.setVisibility(View.VISIBLE);
                // Locale formatting; the same NumberFormat parses the text back on save, e.g. 90
                // is shown as 90 and read back as 90.
                customSizeField.setText(NumberFormat.getInstance().format(facility.slotMinutes));
                customSelected = true;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.book30){
            facility.slotMinutes = 30;
            updateSlotButtons();
        }else if (id == R.id.book60){
            facility.slotMinutes = 60;
            updateSlotButtons();
        }else if (id == R.id.bookDay){
            facility.slotMinutes = 1440;
            updateSlotButtons();
        }else if (id == R.id.bookCustom){
            // 15 matches none of the fixed cases, so updateSlotButtons takes the default branch
            // and the custom box appears prefilled with 15, the lowest size save accepts.
            facility.slotMinutes = 15;
            updateSlotButtons();
        }else if (id == R.id.building){
            final BlockPickerDialog dialog = BlockPickerDialog.newInstance(societyId, false, true);
            dialog.setListener(new BlockPickerDialog.BlockPickerListener() {
                @Override
                public void onCancelled() {
                }

                @Override
                public void onError(String message) {
                    messageHandler.showError(message);
                }

                @Override
                public void onBlockSelected(SocietyBuilding building, String buildingName) {
                    // A null building sets buildingId to 0 while the returned name is still shown.
                    if (building != null)
                        facility.buildingId = building.id;
                    else
                        facility.buildingId = 0;
                    buildingField.setText(buildingName);
                    blockName=buildingName;
                }
            });
            dialog.show(getSupportFragmentManager(), "blockPicker");
        }else if (id == android.R.id.button1){
            facility.name = nameField.getText().toString().trim();
            if (facility.name.isEmpty()){
                nameField.setError(getString(R.string.error_field_required));
                nameField.requestFocus();
                return;
            }
            if (customSelected){
                String sizeText = customSizeField.getText().toString();
                if (sizeText.isEmpty()){
                    customSizeField.setError(getString(R.string.error_field_required));
                    customSizeField.requestFocus();
                    return;
                }
                try {
                    // NumberFormat.parse reads the leading number, so "45 min" gives 45 and "22.7"
                    // becomes 22 through intValue; text with no leading number throws and becomes
                    // 0, which the range check below rejects.
                    facility.slotMinutes = NumberFormat.getInstance().parse(sizeText).intValue();
                } catch (ParseException e) {
                    facility.slotMinutes = 0;
                }
                // Accepted sizes are 15 to 1440 inclusive; 10 or 1500 keep the user on the form
                // with an error on the custom field.
                if (facility.slotMinutes < 15 || facility.slotMinutes > 1440){
                    customSizeField.setError("Invalid size. Should be between 15-1440");
                    customSizeField.requestFocus();
                    return;
                }
            }
            facility.description = descriptionField.getText().toString();
            String floorText = floorField.getText().toString();
            try {
                // An empty floor field leaves facility.floor at its previous value, which is 0 for
                // a new facility; unparseable text sets it to 0.
                if (!floorText.isEmpty())
                    facility.floor = NumberFormat.getInstance().parse(floorText).intValue();
            } catch (ParseException e) {
                facility.floor = 0;
            }
            // The call is handed to an ApiCallback, whose onSuccess and onError overrides handle
            // the server's answer.
            retrofit2.Call<SocietyFacility> saveCall = initState().retrofit.create(FacilityApi.class)
                    .createFacility(societyId, facility);
            new ApiCallback<SocietyFacility>(saveCall, initState(),
                    AddFacilityActivity.this){
                @Override
                public void onSuccess(final SocietyFacility facility) {
                    getSocietyDataLoader().getApartmentTable().evictApartments(societyId);
                    // Local broadcast with action "action", code 75 and the new id, received only
                    // by receivers registered with LocalBroadcastManager in this app.
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 75);
                    intent.putExtra("facilityId", facility.id);
                    LocalBroadcastManager.getInstance(AddFacilityActivity.this).sendBroadcast(intent);
                    // The saved facility is passed both by id and as a Serializable extra, along
                    // with societyId; finish removes this form so Back does not return to it.
                    Intent viewFacility = new Intent(AddFacilityActivity.this, ViewFacilityActivity.class);
                    viewFacility.putExtra("facilityId", facility.id);
                    viewFacility.putExtra("societyId", societyId);
                    viewFacility.putExtra("facility", facility);
                    startActivity(viewFacility);
                    finish();
                }

                @Override
                public void onError(int statusCode, String message) {
                    messageHandler.showError(message);
                }
            };
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_facility);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // 0 when the launching intent carries no societyId.
        societyId = getIntent().getLongExtra("societyId", 0);
        nameField = (EditText) findViewById(R.id.name);
        descriptionField = (EditText) findViewById(R.id.description);
        buildingField = (EditText) findViewById(R.id.building);
        floorField = (EditText) findViewById(R.id.floor_no);
        book30View = findViewById(R.id.book30);
        book60View = findViewById(R.id.book60);
        bookDayView = findViewById(R.id.bookDay);
        bookCustomView = findViewById(R.id.bookCustom);
        toBoxView = findViewById(R.id.toBox);
        customSizeField = (EditText) findViewById(R.id.customSize);

        messageHandler = new ErrorHandler(this);
        // State is restored before defaults so a recreated screen keeps the user's edits; if the
        // bundle has no "facility" entry, facility stays null and the block below supplies
        // defaults.
        if (savedInstanceState != null){
            facility = (SocietyFacility) savedInstanceState.getSerializable("facility");
            customSelected = savedInstanceState.getBoolean("custom");
            blockName = savedInstanceState.getString("block");
            buildingField.setText(blockName);
        }
        if (facility == null) {
            facility = new SocietyFacility();
            facility.societyId = societyId;
            facility.advanceDays = 15;
            facility.slotMinutes = 30;
            facility.slotsPerUser = 3;
            facility.slotsPerFlat = 0;
            facility.name = "";
            facility.description = "";
        }

        // Fields are filled only once facility exists, and updateSlotButtons then brings the slot
        // row and customSelected in line with it.
        nameField.setText(facility.name);
        descriptionField.setText(facility.description);
        floorField.setText(NumberFormat.getInstance().format(facility.floor));
        updateSlotButtons();

        // The activity is the one click listener for these views, and onClick tells them apart by
        // id.
        buildingField.setOnClickListener(this);
        book30View.setOnClickListener(this);
        book60View.setOnClickListener(this);
        bookDayView.setOnClickListener(this);
        bookCustomView.setOnClickListener(this);
        findViewById(android.R.id.button1).setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle saveState){
        // If facility is null, nothing is written, so onCreate falls back to defaults.
        if (facility != null) {
            saveState.putSerializable("facility", facility);
            saveState.putBoolean("custom", customSelected);
            saveState.putString("block", blockName);
        }
        super.onSaveInstanceState(saveState);
    }
}
