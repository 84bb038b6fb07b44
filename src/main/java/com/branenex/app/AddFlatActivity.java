/*
 * Collects a flat's number, block, floor, extension and area and creates the flat through
 * ApartmentService. onCreate restores or creates the Apartment being edited, binds the block field
 * to openBlockPicker and the save button to saveFlat, and fetches society settings only to label
 * the area field with its unit. The block picker sets flat.buildingId and maxFloors, and saveFlat
 * then uses maxFloors to bound the floor number. A successful save broadcasts the new flat id,
 * opens ViewFlatActivity and closes this screen.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.branenex.model.Apartment;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietySettings;

import app.api.ApiCallback;
import app.api.ApartmentService;
import app.api.SocietyApi;

import java.text.NumberFormat;
import java.text.ParseException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AddFlatActivity extends BaseActivity{

    private long societyId;
    private Apartment flat;
    private EditText flatNoField;
    private EditText buildingField;
    private EditText floorNoField;
    /**
     * Upper bound for the floor number: 1000 until a block is picked, then that block's floor
     * count, and back to 1000 when the picker returns no block.
     */
    private int maxFloors=1000;
    private EditText extensionField;
    private EditText areaField;
    private TextInputLayout areaLayout;
    private ErrorHandler messageHandler;

    /**
     * Click target for buildingField, bound as a method reference in onCreate.
     */
    private void onBuildingClick(View view){
        openBlockPicker();
    }
    private void saveFlat(View view) {
        String flatNo, floorNo, area;
        // Clears an error left from an earlier attempt before checking again.
        flatNoField.setError(null);
        flatNo = flatNoField.getText().toString().trim();
        floorNo = floorNoField.getText().toString().trim();
        area = areaField.getText().toString().trim();
        try {
            // An AppException from the validator ends the save before any request is built.
            InputValidator.requireNotEmpty(flatNo, flatNoField,
                    getString(R.string.error_field_required));
        } catch (AppException ex){
            return;
        }
        // Empty and unparseable floor text both give floor 0; parsing reads the leading number, so
        // "3rd" gives 3.
        if (floorNo.isEmpty()){
            flat.floorNo = 0;
        } else {
            try {
                flat.floorNo = NumberFormat.getInstance().parse(floorNo).intValue();
            } catch (ParseException e) {
                flat.floorNo = 0;
            }
        }
        // With a 10-floor block picked, floor 12 stops here with "Selected block has only 10
        // floor(s)" and focus moves to the floor field.
        if (flat.floorNo > maxFloors){
            floorNoField.setError("Selected block has only "+maxFloors+" floor(s)");
            floorNoField.requestFocus();
            return;
        }
        if (area.isEmpty()){
            flat.area = 0;
        } else {
            try {
                // floatValue keeps a fractional area, e.g. "850.5" stays 850.5 in a locale that
                // uses a dot as the decimal separator.
                flat.area = NumberFormat.getInstance().parse(area).floatValue();
            } catch (ParseException e) {
                flat.area = 0;
            }
        }
        flat.flatNo = flatNo;
        flat.extension = extensionField.getText().toString();
        retrofit2.Call<Apartment> flatCall = initState().retrofit.create(ApartmentService.class)
                .addApartment(flat);
        new ApiCallback<Apartment>(flatCall, initState(), AddFlatActivity.this) {
            @Override
            public void onSuccess(final Apartment apartment) {
                // evictApartments is called for the society before the code 71 broadcast that
                // carries the new flatId.
                getSocietyDataLoader().getApartmentTable().evictApartments(societyId);
                Intent intent = new Intent("action");
                intent.putExtra("code", 71);
                intent.putExtra("flatId", apartment.id);
                LocalBroadcastManager.getInstance(AddFlatActivity.this).sendBroadcast(intent);
                // ViewFlatActivity receives only the ids; finish keeps Back from returning to the
                // form.
                final Intent toFlat = new Intent(AddFlatActivity.this, ViewFlatActivity.class);
                toFlat.putExtra("apartmentId", apartment.id);
                toFlat.putExtra("societyId", societyId);
                startActivity(toFlat);
                finish();
            }

            @Override
            public void onError(int statusCode, String message) {
                messageHandler.showError(message);
            }
        };

    }
    private void openBlockPicker(){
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
                if (building != null) {
                    flat.buildingId = building.id;
                    // The picked block's floor count becomes the limit that saveFlat checks.
                    maxFloors = building.floors;

                }else {
                    flat.buildingId = 0;
                    maxFloors = 1000;
                }
                buildingField.setText(buildingName);
            }

        });
        dialog.show(getSupportFragmentManager(), "blockPicker");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_flat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        flatNoField = (EditText) findViewById(R.id.flat_no);
        buildingField = (EditText)findViewById(R.id.building);
        floorNoField = (EditText)findViewById(R.id.floor_no);
        extensionField = (EditText) findViewById(R.id.extension);
        areaLayout = (TextInputLayout)findViewById(android.R.id.text1);
        areaField = (EditText) findViewById(R.id.flat_area);
        Button saveButton = (Button) findViewById(android.R.id.button1);
        societyId = getIntent().getLongExtra("societyId", 0);

        // A restored flat keeps earlier edits such as buildingId; a new one is tied to the
        // intent's societyId.
        if (savedInstanceState != null){
            flat = (Apartment) savedInstanceState.getSerializable("flat");
        } else {
            flat = new Apartment();
            flat.societyId = societyId;
        }
        messageHandler = new ErrorHandler(this);
        buildingField.setOnClickListener(this::onBuildingClick);
        retrofit2.Call<SocietySettings> settingCall = initState().retrofit.create(SocietyApi.class)
                .getSettings(societyId, societyId);
        // No activity is passed to this ApiCallback and only onSuccess is overridden; the response
        // only sets the area hint to the flat_area string followed by the unit in parentheses.
        new ApiCallback<SocietySettings>(settingCall, initState(), null){
            @Override
            public void onSuccess(SocietySettings settings) {
                areaLayout.setHint(getString(R.string.flat_area)+"("+settings.areaUnit+")");
            }
        };
        saveButton.setOnClickListener(this::saveFlat);
    }
    @Override
    public void onSaveInstanceState(Bundle saveState){
        saveState.putSerializable("flat", flat);
        super.onSaveInstanceState(saveState);
    }
}
