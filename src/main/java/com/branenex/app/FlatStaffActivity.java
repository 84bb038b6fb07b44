/*
 * Shows one staff member against a flat and lets the user add or remove that staff's assignment,
 * open the staff's attendance or dial the mobile number. onCreate reads the extras into fields,
 * fills the views and calls showAssignment, which picks the visible button from entryId alone.
 * addToFlat and removeFromFlat change entryId only on success, and both end in notifyStaffChanged.
 * After adding, the screen stays open with its buttons swapped; after removing, it closes.
 */
package com.branenex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.ApartmentStaff;
import com.branenex.model.SocietyStaff;

import app.api.ApiCallback;
import app.api.StaffApi;

import retrofit2.Call;

/**
 * One society staff member as seen from a flat: the "staff" extra with "flatId", "flatNo" and
 * "societyId". An "entryId" above 0 is the staff's assignment to the flat, which can be removed;
 * without one the staff can be added to the flat. Changes broadcast code 28, on which the flat
 * screens reload their staff lists.
 */
public class FlatStaffActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used both as the path segment of the add and remove requests and as the new entry's
     * apartmentId.
     */
    private long flatId;
    private long societyId;
    /**
     * Zero means the staff is not assigned to this flat. It is set from the saved entry after an
     * add and reset to 0 after a remove.
     */
    private long entryId;
    private SocietyStaff staff;
    private Button addButton;
    private Button removeButton;
    private ErrorHandler errorHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_flat_staff);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // A missing long extra reads as 0, so a screen opened without "entryId" starts in the add
        // state.
        flatId = intent.getLongExtra("flatId", 0);
        societyId = intent.getLongExtra("societyId", 0);
        entryId = intent.getLongExtra("entryId", 0);
        String flatNo = intent.getStringExtra("flatNo");
        // The "staff" extra must be present, because its fields are read straight away below.
        staff = (SocietyStaff) intent.getSerializableExtra("staff");
        errorHandler = new ErrorHandler(this);

        setTitle(staff.name);
        ((TextView) findViewById(R.id.staffName)).setText(staff.name);
        ((TextView) findViewById(R.id.staffRole)).setText(staff.role);
        ((TextView) findViewById(R.id.staffFlat)).setText("Flat: " + flatNo);
        ((TextView) findViewById(R.id.staffPresence)).setText(staff.present ? "In society now" : "Not in society now");
        TextView mobileView = findViewById(R.id.staffMobile);
        // A null or empty mobile hides the row and never gets a click listener, so onClick's
        // staffMobile branch only runs when there is a number to dial.
        if (staff.mobile != null && !staff.mobile.isEmpty()) {
            mobileView.setText(staff.mobile);
            mobileView.setOnClickListener(this);
        } else {
            mobileView.setVisibility(View.GONE);
        }
        addButton = findViewById(R.id.addToFlat);
        removeButton = findViewById(R.id.removeFromFlat);
        addButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        findViewById(R.id.staffAttendance).setOnClickListener(this);
        // Runs after both buttons are looked up, since showAssignment sets their visibility.
        showAssignment();
    }

    private void showAssignment() {
        // Exactly one of the two buttons shows. For example, entryId 0 shows Add only, and entryId
        // 15 shows Remove only.
        addButton.setVisibility(entryId > 0 ? View.GONE : View.VISIBLE);
        removeButton.setVisibility(entryId > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.addToFlat) {
            addToFlat();
        } else if (id == R.id.removeFromFlat) {
            // The removal is not sent from this click: removeFromFlat is handed to the message
            // dialog as its callback.
            DialogUtils.showMessageDialog(this, "Remove Staff",
                    "Remove " + staff.name + " from this flat?", true, this::removeFromFlat);
        } else if (id == R.id.staffAttendance) {
            Intent intent = new Intent(this, StaffAttendanceActivity.class);
            intent.putExtra("societyId", societyId);
            intent.putExtra("staffId", staff.id);
            intent.putExtra("name", staff.name);
            startActivity(intent);
        } else if (id == R.id.staffMobile) {
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + staff.mobile)));
        }
    }

    private void addToFlat() {
        ApartmentStaff entry = new ApartmentStaff();
        entry.apartmentId = flatId;
        entry.staffId = staff.id;
        // Posts a new assignment under the flat; the object that comes back carries the id the
        // server gave it.
        Call<ApartmentStaff> call = initState().retrofit.create(StaffApi.class).createApartmentStaff(flatId, entry);
        new ApiCallback<ApartmentStaff>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(ApartmentStaff saved) {
                // Keeping the returned id lets Remove work without reloading, because the remove
                // path is built from entryId.
                entryId = saved.id;
                showAssignment();
                Toast.makeText(FlatStaffActivity.this, "Staff added to flat", Toast.LENGTH_SHORT).show();
                notifyStaffChanged();
            }
        };
    }

    private void removeFromFlat() {
        // The request path names both the flat and the assignment, so it needs the entryId from
        // the extra or from a successful add.
        new ApiTask("rest/apartments/" + flatId + "/staff/" + entryId, initState(), this) {
            @Override
            protected void onError(int code, String message) {
                errorHandler.showError(message);
            }

            @Override
            protected void onSuccess() {
                // Reset before the screen closes, keeping the field in step with the server.
                entryId = 0;
                Toast.makeText(FlatStaffActivity.this, "Staff removed from flat", Toast.LENGTH_SHORT).show();
                notifyStaffChanged();
                finish();
            }
        };
    }

    private void notifyStaffChanged() {
        // The broadcast stays inside the app through LocalBroadcastManager. Receivers match the
        // action "action" and tell changes apart by the "code" extra.
        Intent intent = new Intent("action");
        intent.putExtra("code", 28);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
