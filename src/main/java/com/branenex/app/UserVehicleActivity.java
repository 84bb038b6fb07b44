/*
 * Lets the signed-in user add a vehicle or view and delete an existing one, choosing the mode from
 * the "vehicleId" extra: a missing or non-positive id gives an editable create form, a positive id
 * gives a read-only form filled from the "vehicle" extra. onCreateOptionsMenu shows only Save in
 * create mode and only Delete in view mode, so saveVehicle is reached only when creating. A
 * successful add or delete broadcasts an "action" intent with code 58 through
 * LocalBroadcastManager and then closes the screen.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiCallback;
import app.api.VehicleService;

import com.branenex.model.Vehicle;
import com.branenex.model.VehicleType;

import retrofit2.Call;

public class UserVehicleActivity extends BaseActivity {

  private EditText registrationNumberInput;
  private Spinner vehicleTypeSpinner;
  private long vehicleId;
  private ErrorHandler feedbackHelper;

  /**
   * Runs only after the user acknowledges the dialog. The resource path combines the stored user's
   * id with this vehicle's id, for example user 7 and vehicle 12 give "rest/users/7/vehicles/12".
   */
  private void confirmDeleteVehicle() {
    DialogUtils.showMessageDialog(this, "Delete Vehicle", "This will also delete vehicle sticker number, if any, provided by society.\nAre you sure?", true, new DialogUtils.MessageListener() {
      @Override
      public void onAcknowledged() {
        String resource = "rest/users/" + SessionHelper.loadUser(UserVehicleActivity.this).id + "/vehicles/" + vehicleId;
        new ApiTask(resource, initState(), UserVehicleActivity.this) {

          @Override
          protected void onError(final int statusCode, final String message) {
            feedbackHelper.showError(message);
          }

          @Override
          protected void onSuccess() {
            // Same broadcast as a successful add, so listeners handle add and delete alike.
            final Intent intent = new Intent("action");
            intent.putExtra("code", 58);
            LocalBroadcastManager.getInstance(UserVehicleActivity.this).sendBroadcast(intent);
            finish();
          }
        };
      }
    });
  }

  /**
   * Reads the spinner's position and turns it into a type through vehicleTypeAt.
   */
  private VehicleType getSelectedVehicleType() {
    return vehicleTypeAt(vehicleTypeSpinner.getSelectedItemPosition());
  }

  /**
   * Reverses getTypePosition: positions 0 and 1 map to the two known types, and 2 or any other
   * position maps to Unknown. For example, FourWheeler goes to position 1 and back to FourWheeler.
   */
  private VehicleType vehicleTypeAt(final int pos) {
    switch (pos) {
      case 0:
        return VehicleType.TwoWheeler;
      case 1:
        return VehicleType.FourWheeler;
      default:
        return VehicleType.Unknown;
    }
  }

  /**
   * Gives the spinner position for a type, so the order here must match the entries in
   * R.array.vehicle_type.
   */
  private int getTypePosition(final VehicleType vehicleType) {
    switch (vehicleType) {
      case TwoWheeler:
        return 0;
      case FourWheeler:
        return 1;
      case Unknown:
      default:
        return 2;
    }
  }

  private void saveVehicle() {
    final String registrationNumber = registrationNumberInput.getText().toString();
    try {
      // The check is given the input field and the required-field message; if it throws
      // AppException, the save stops here and no request is sent.
      InputValidator.requireNotEmpty(registrationNumber, registrationNumberInput, getString(R.string.error_field_required));
    } catch (AppException e) {
      return;
    }
    // Builds the new vehicle from the stored user's id, the typed registration number and the
    // selected type, and posts it for that owner.
    if (vehicleId <= 0) {
      final Vehicle vehicle = new Vehicle();
      vehicle.ownerId = SessionHelper.loadUser(this).id;
      vehicle.registrationNumber = registrationNumber;
      vehicle.type = getSelectedVehicleType();
      final Call<Vehicle> vehicleCall = initState().retrofit.create(VehicleService.class).addUserVehicle(vehicle.ownerId, vehicle);

      new ApiCallback<Vehicle>(vehicleCall, initState(), UserVehicleActivity.this) {
        @Override
        public void onError(final int statusCode, final String message) {
          feedbackHelper.showError(message);
        }

        @Override
        public void onSuccess(final Vehicle data) {
          final Intent intent = new Intent("action");
          intent.putExtra("code", 58);
          LocalBroadcastManager.getInstance(UserVehicleActivity.this).sendBroadcast(intent);
          finish();
        }
      };

    }
  }

  private void selectVehicleType(final VehicleType type) {
    vehicleTypeSpinner.setSelection(getTypePosition(type));
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_vehicle);
    final Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    final Intent startIntent = getIntent();
    // Defaults to 0 when the extra is absent, which means create mode.
    vehicleId = startIntent.getLongExtra("vehicleId", 0);
    registrationNumberInput = findViewById(R.id.registration_number);
    vehicleTypeSpinner = findViewById(R.id.vehicleTypeSpinner);
    final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.vehicle_type, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // The adapter must be set before selectVehicleType below, since setSelection uses positions
    // from these entries.
    vehicleTypeSpinner.setAdapter(adapter);
    if (vehicleId > 0) {
      setTitle("View Vehicle");
      // In view mode this cast expects the caller to have put a Vehicle under "vehicle" as well as
      // its id.
      final Vehicle vehicle = (Vehicle) startIntent.getSerializableExtra("vehicle");
      registrationNumberInput.setText(vehicle.registrationNumber);
      selectVehicleType(vehicle.type);
      // Both inputs are disabled, so an existing vehicle can be viewed and deleted here but not
      // edited.
      registrationNumberInput.setEnabled(false);
      vehicleTypeSpinner.setEnabled(false);
    }
    feedbackHelper = new ErrorHandler(this);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.menu_user_vehicle, menu);
    // For existing item add delete option otherwise hide it
    if (vehicleId <= 0) {
      menu.findItem(R.id.action_delete).setVisible(false);
    } else {
      menu.findItem(R.id.action_save).setVisible(false);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();

    if (id == R.id.action_save) {
      saveVehicle();
      return true;
    }
    if (id == R.id.action_delete) {
      confirmDeleteVehicle();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
