/*
 * Shows one society vehicle for viewing or editing, or builds a new one when the intent carries no
 * details. onCreate fills the form from the intent extras. It then either locks the form, when the
 * user lacks vehicle-management permission, or lets the owner field open a member picker, whose
 * choice comes back through onMemberSelected. The save and delete menu items call the vehicle
 * service or a REST path. On success, both send the same local "action" broadcast and close the
 * activity.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyVehicle;
import com.branenex.model.SocietyVehicleDetail;
import com.branenex.model.User;
import com.branenex.model.Vehicle;
import com.branenex.model.VehicleType;

import app.api.ApiCallback;
import app.api.FilePicker;
import app.api.VehicleService;

import retrofit2.Call;

/**
 * Activity to view and edit a vehicle
 */
public class SocietyVehicleActivity extends BaseActivity implements SocietyMemberPicker.MemberSelectionListener {
    /**
     * Holds the vehicle and its society entry; not null after onCreate, and saving writes the form
     * values back into it before sending.
     */
    private SocietyVehicleDetail details;
    private Spinner typeSpinner;
    private EditText ownerInput, registrationInput, stickerInput;
    private ErrorHandler messageHelper;
    private Menu menu;
    /**
     * Read once in onCreate from the session's permissions for this society; it controls both
     * whether the form can be edited and which menu items show.
     */
    private boolean canManage;
    /**
     * Zero when the intent has no societyId extra.
     */
    private long societyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_vehicle);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        Intent newIntent = getIntent();
        details = (SocietyVehicleDetail) newIntent.getSerializableExtra("details");
        User member = (User) newIntent.getSerializableExtra("member");
        societyId = newIntent.getLongExtra("societyId", 0);

        registrationInput = (EditText) findViewById(R.id.registration_number);
        typeSpinner = (Spinner) findViewById(R.id.vehicleType);
        ownerInput = (EditText) findViewById(R.id.owner);
        stickerInput = (EditText) findViewById(R.id.stickerNumber);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.vehicle_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        messageHelper = new ErrorHandler(this);

        if (member != null) {
            // Only a passed member fills the owner field; an existing vehicle's owner name is not
            // filled from details.
            ownerInput.setText(member.name);
        }

        if (details != null) {
            registrationInput.setText(details.vehicle.registrationNumber);
            stickerInput.setText(details.societyEntry.stickerNumber);
            selectVehicleType(details.vehicle.type);
        }
        else {
            // A new vehicle gets fresh society and vehicle records tied to the society id. Its
            // society entry id is not set here, so saving adds a record instead of updating one,
            // and the delete item stays hidden.
            details = new SocietyVehicleDetail();
            details.societyEntry = new SocietyVehicle();
            details.vehicle = new Vehicle();
            details.societyEntry.societyId = societyId;
            if (member != null)
                details.vehicle.ownerId = member.id;
            this.setTitle("Add Vehicle");
        }

        //Check if there are permissions to manage vehicles
        canManage = SessionHelper.getPermissions(this, societyId).permissions.canManageVehicles();

        // This runs after the "Add Vehicle" title is set, so a user without permission sees "View
        // Vehicle" even for a new vehicle.
        if (!canManage) {
            //Make form read-only
            this.setTitle("View Vehicle");
            FilePicker.makeSelectableReadOnly(registrationInput);
            typeSpinner.setEnabled(false);
            FilePicker.makeSelectableReadOnly(stickerInput);
        }
        else {
            //Attach listeners if write mode
            ownerInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current owner id is passed to the picker, and the result comes back
                    // through onMemberSelected on this activity.
                    SocietyMemberPicker memberPicker = SocietyMemberPicker.newInstance(societyId, false, details.vehicle.ownerId, false);
                    memberPicker.show(getSupportFragmentManager(), "societyMemberPicker");
                }
            });
        }

        // The options menu may not exist yet at this point. onCreateOptionsMenu repeats the call
        // once it does, so whichever runs last sets the items.
        updateMenuItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_society_vehicle, menu);
        this.menu = menu;
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            saveVehicle();
            return true;
        }
        else if (id == R.id.action_delete) {
            confirmDeleteVehicle();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateMenuItems() {
        if (menu == null || details == null)
            return;

        if (canManage) {
            menu.findItem(R.id.action_save).setVisible(true);
            // Delete is offered only for a vehicle already stored, which is shown by a positive
            // society entry id.
            menu.findItem(R.id.action_delete).setVisible(details.societyEntry.id > 0);
        }
        else {
            menu.findItem(R.id.action_save).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
        }
    }

    /**
     * Get vehicle type selected from spinner
     */
    private VehicleType getSelectedVehicleType() {
        return vehicleTypeAt(typeSpinner.getSelectedItemPosition());
    }

    /**
     * Spinner positions 0 and 1 map to the two known types; any other position gives Unknown.
     */
    private VehicleType vehicleTypeAt(int position) {
        switch (position) {
            case 0:
                return VehicleType.TwoWheeler;
            case 1:
                return VehicleType.FourWheeler;
        }
        return VehicleType.Unknown;
    }

    /**
     * The inverse of vehicleTypeAt: Unknown and any other type map to 2, which vehicleTypeAt turns
     * back into Unknown. A null type throws NullPointerException, because a switch on a null enum
     * throws.
     */
    private int positionOf(VehicleType type) {
        switch (type) {
            case TwoWheeler:
                return 0;
            case FourWheeler:
                return 1;
        }
        return 2;
    }

    private void saveVehicle() {
        // Clears any message from a previous attempt before validating again.
        messageHelper.dismissSnackbar();
        registrationInput.setError(null);

        //Validate required inputs
        String registrationNum = registrationInput.getText().toString().trim();
        if (registrationNum.isEmpty()) {
            registrationInput.setError("Registration Number is required");
            return;
        }

        // The owner is set only by the member extra or the picker, so a new vehicle with neither
        // fails here.
        if (details.vehicle.ownerId <= 0) {
            messageHelper.showError("Please select vehicle owner");
            return;
        }

        // The sticker number is stored as typed, without trimming, and may be empty; only the
        // registration number is required.
        details.societyEntry.stickerNumber = stickerInput.getText().toString();
        details.vehicle.registrationNumber = registrationNum;
        details.vehicle.type = getSelectedVehicleType();

        VehicleService vehicleService = initState().retrofit.create(VehicleService.class);

        Call<SocietyVehicleDetail> call;
        // A positive society entry id means the record already exists. Both calls are scoped by
        // the entry's society id.
        if (details.societyEntry.id > 0) //Update existing vehicle
            call = vehicleService.updateSocietyVehicle(details.societyEntry.societyId, details);
        else
            call = vehicleService.addSocietyVehicle(details.societyEntry.societyId, details); //Add new vehicle

        new ApiCallback<SocietyVehicleDetail> (call, initState(), this) {
            @Override
            public void onError(int status, String message) {
                messageHelper.showError(message);
            }

            @Override
            public void onSuccess(SocietyVehicleDetail data) {
                //Broadcast the change
                Intent intent = new Intent("action");
                // The delete path sends the same "action" intent with code 58, so local receivers
                // of that action hear of both kinds of change.
                intent.putExtra("code", 58);
                LocalBroadcastManager.getInstance(SocietyVehicleActivity.this).sendBroadcast(intent);

                finish();
            }
        };
    }

    private void confirmDeleteVehicle() {
        DialogUtils.showMessageDialog(this, "Delete Vehicle", getString(R.string.are_you_sure), true, new DialogUtils.MessageListener() {
            @Override
            public void onAcknowledged() {
                //Delete vehicle using api call
                ///rest/societies/:sid/vehicles/:vid
                String action_url = "rest/societies/" + details.societyEntry.societyId + "/vehicles/" + details.societyEntry.id;
                // The path has the form rest/societies/{societyId}/vehicles/{entryId}; for
                // example, society 12 and entry 40 give rest/societies/12/vehicles/40.
                new ApiTask(action_url, initState(), SocietyVehicleActivity.this) {
                    @Override
                    protected void onError(int i, String s) {
                        messageHelper.showError(s);
                    }

                    @Override
                    protected void onSuccess() {
                        //Broadcast the change
                        Intent intent = new Intent("action");
                        intent.putExtra("code", 58);
                        LocalBroadcastManager.getInstance(SocietyVehicleActivity.this).sendBroadcast(intent);

                        finish();

                    }
                };
            }
        });
    }

    private void selectVehicleType(VehicleType vehicleType) {
        typeSpinner.setSelection(positionOf(vehicleType));
    }

    @Override
    public void onMemberSelected(SocietyMemberDetail selectedMember, String errorMessage, String stackTrace) {
        // Only the member's id and name are used, and errorMessage and stackTrace are ignored;
        // selectedMember must not be null.
        ownerInput.setText(selectedMember.userInfo.name);
        details.vehicle.ownerId = selectedMember.userInfo.id;
    }
}
