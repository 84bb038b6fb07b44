/*
 * Edits one parking slot of a society, or creates one when the intent carries no slot id. In edit
 * mode the slot comes from the static cache when its id matches, otherwise from the API. showSlot
 * then copies the slot's apartment id and, if one is set, looks up the apartment to show its short
 * name. The apartment field is filled from a picker dialog or emptied by a clear button, and
 * apartmentId 0 stands for no apartment. Saving checks the slot number, writes through the society
 * data loader, broadcasts code 40 so the slot list reloads, and closes the screen.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.ParkingApi;
import app.callback.TaskCallback;

import com.branenex.model.Apartment;
import com.branenex.model.ParkingSlot;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class SocietyParkingActivity extends BaseActivity {
    /**
     * Set by the slot list just before it starts this screen. It is used only when its id equals
     * the requested parkingSlotId, so a slot left over from an earlier tap is ignored and fetched
     * instead.
     */
    public static ParkingSlot cachedParkingSlot;
    /**
     * Filled the same way for the slot's apartment. It can be null when the list had no apartment
     * for the slot, and then loadApartment fetches it.
     */
    public static Apartment cachedApartment;
    private long societyId;
    private long parkingSlotId;
    private EditText slotNoInput;
    private EditText apartmentInput;
    /**
     * 0 means no apartment. The clear button resets it to 0, and showSlot looks up an apartment
     * only when this is above 0.
     */
    private long apartmentId;
    /**
     * Stays null until showSlot runs. In edit mode saveSlot changes this loaded object in place
     * and sends it, so its fields that are not on the form go out as they were loaded.
     */
    private ParkingSlot currentSlot;
    private ErrorHandler errorNotifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_society_parking);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // A missing extra reads as 0.
        societyId = intent.getLongExtra("societyId", 0);
        parkingSlotId = intent.getLongExtra("parkingSlotId", 0);
        slotNoInput = (EditText) findViewById(R.id.parking_number);
        apartmentInput = (EditText) findViewById(R.id.apartment);
        Button clear = (Button) findViewById(R.id.clearApartment);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apartmentId = 0;
                apartmentInput.setText("");
            }
        });
        errorNotifier = new ErrorHandler(this);
        apartmentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openApartmentPicker();
            }
        });

        // A positive slot id selects edit mode. Any other value, including the default 0, creates
        // a new slot.
        if (parkingSlotId > 0) {
            loadParkingSlot();
            setTitle(getString(R.string.edit_parking));
        }
        else {
            // Create mode can start with an apartment already chosen, taken from the flatId and
            // flatNo extras. Without flatId the value stays 0 and the field stays empty.
            apartmentId = intent.getLongExtra("flatId", 0);
            if (apartmentId > 0) {
                apartmentInput.setText(intent.getStringExtra("flatNo"));
            }
        }
    }

    private void loadApartment() {
        // Compares against the apartmentId that showSlot copied from the slot. Example: a slot
        // with apartmentId 12 and a cached apartment with id 12 is shown at once, while a cached
        // apartment with id 7 triggers a request for 12.
        if (cachedApartment != null && cachedApartment.id == apartmentId) {
            showApartment(cachedApartment);
        }
        else {
            ApartmentService service = initState().retrofit.create(ApartmentService.class);
            Call<Apartment> task = service.getApartment(apartmentId);
            new ApiCallback<Apartment>(task, initState(), this) {
                @Override
                public void onError(int status, String message) {
                    errorNotifier.showError(message);
                }

                @Override
                public void onSuccess(Apartment result) {
                    showApartment(result);
                }
            };
        }
    }

    private void loadParkingSlot() {
        // Skips the network when the list passed in this exact slot.
        if (cachedParkingSlot != null && cachedParkingSlot.id == parkingSlotId) {
            showSlot(cachedParkingSlot);
        }
        else {
            ParkingApi api = initState().retrofit.create(ParkingApi.class);
            Call<ParkingSlot> task = api.getSlot(societyId, parkingSlotId);
            new ApiCallback<ParkingSlot>(task, initState(), this) {
                @Override
                public void onError(int status, String message) {
                    errorNotifier.showError(message);
                }

                @Override
                public void onSuccess(ParkingSlot result) {
                    showSlot(result);
                }
            };
        }
    }

    private void saveSlot() {
        String slotNo = slotNoInput.getText().toString();
        try {
            // An AppException from the check ends the save before any progress dialog or request.
            InputValidator.requireNotEmpty(slotNo, slotNoInput, getString(R.string.error_field_required));
        } catch (AppException e) {
            return;
        }
        if (parkingSlotId > 0) {
            // currentSlot is set only once showSlot has run, so saving in edit mode before the
            // slot has loaded stops here.
            if (currentSlot == null) {
                return;
            }
            // Form values overwrite the loaded slot, and a cleared apartment is sent as 0.
            currentSlot.apartmentId = apartmentId;
            currentSlot.slotNo = slotNo;
            // Both callbacks dismiss this progress before they show an error or close the screen.
            showProgress("Saving");
            DatabaseManager loader = getSocietyDataLoader();
            loader.getParkingTable().updateSlot(initState(), currentSlot,
                    new TaskCallback<ParkingSlot>() {
                @Override
                protected void onWarn(int status, String message) {
                    dismiss();
                    errorNotifier.showError(message);
                }

                @Override
                protected void onSuccess(ParkingSlot result) {
                    dismiss();
                    // code 40 tells the parking list to reload
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 40);
                    LocalBroadcastManager
                            .getInstance(SocietyParkingActivity.this)
                            .sendBroadcast(intent);
                    finish();
                }
            });
        }
        else {
            // Only the create path sets societyId. An edited slot keeps the societyId it was
            // loaded with.
            ParkingSlot newSlot = new ParkingSlot();
            newSlot.apartmentId = apartmentId;
            newSlot.slotNo = slotNo;
            newSlot.societyId = societyId;
            // pushSlots takes a list, so the single new slot is wrapped in a one-element list.
            List<ParkingSlot> slotList = new ArrayList<ParkingSlot>();
            slotList.add(newSlot);
            showProgress("Saving");
            DatabaseManager loader = getSocietyDataLoader();
            loader.getParkingTable().pushSlots(initState(), societyId, slotList,
                    new TaskCallback<List<ParkingSlot>>() {
                @Override
                protected void onWarn(int status, String message) {
                    dismiss();
                    errorNotifier.showError(message);
                }

                @Override
                protected void onSuccess(List<ParkingSlot> result) {
                    dismiss();
                    // code 40 tells the parking list to reload
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 40);
                    LocalBroadcastManager
                            .getInstance(SocietyParkingActivity.this)
                            .sendBroadcast(intent);
                    finish();
                }
            });
        }
    }

    private void showApartment(Apartment result) {
        apartmentInput.setText(result.shortName);
    }

    private void showSlot(ParkingSlot result) {
        currentSlot = result;
        // Must be set before loadApartment, which reads it both for the cache check and for the
        // request.
        apartmentId = currentSlot.apartmentId;
        slotNoInput.setText(result.slotNo);
        if (apartmentId > 0) {
            loadApartment();
        }
    }

    private void openApartmentPicker() {
        ApartmentPickerFragment fragment = ApartmentPickerFragment
                .newInstance(societyId, 0, true, false);
        fragment.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {

            @Override
            public void onError(String message) {
                errorNotifier.showError(message);
            }

            @Override
            public void onApartmentSelected(Apartment apartment) {
                // A selection replaces any earlier apartment. The id is what gets saved, and the
                // short name is only shown.
                apartmentId = apartment.id;
                apartmentInput.setText(apartment.shortName);
            }
        });
        fragment.show(getSupportFragmentManager(), "apartmentPicker");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_society_parking, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the save item is handled here. Every other item goes to the superclass.
        if (id == R.id.action_save) {
            saveSlot();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
