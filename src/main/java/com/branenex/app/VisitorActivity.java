/*
 * Drives the screen for registering a new gate visitor, or for viewing and updating an existing
 * one: flats, visit purpose, photo capture and upload, exit time, OTP check of the visitor's
 * mobile and per-flat approval status. onCreate resolves the visitor from saved state, the intent,
 * a server load or a fresh record. bindVisitor and populateFields then push it into the views and
 * decide what stays editable. Saving goes through saveVisitor, which may detour into the purpose
 * picker or wait for a running photo upload; both detours resume the save through the
 * saveAfterPick flag before submitVisitor posts the record. Flat and purpose pickers are fragments
 * placed in fragmentHost that report back through onSelectionDone, onVisitorSelected and onDone,
 * and with the visitorAlert extra the screen also rings and closes itself after thirty seconds.
 */
package com.branenex.app;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.branenex.model.Apartment;
import com.branenex.model.ExpectedVisitor;
import com.branenex.model.FileInfo;
import com.branenex.model.Notification;
import com.branenex.model.NotificationType;
import com.branenex.model.PermissionDetails;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPermissions;
import com.branenex.model.Visitor;
import com.branenex.model.VisitorApprover;
import com.branenex.model.VisitorPurpose;
import com.branenex.model.VisitorSettings;

import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.AppConfig;
import app.api.AppStorage;
import app.api.FilePicker;
import app.api.DateUtils2;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.VisitorService;
import app.api.PermissionCache;
import app.api.BillDataProvider;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.MultipartBody;

import retrofit2.Call;

/**
 * Acts as host for both pickers. StatusCallback receives vendor picks, messages and onDone.
 * FlatPickerHost receives flat selections and supplies the current one. View.OnClickListener
 * serves the flat field and the exit-time fields.
 */
public class VisitorActivity extends BaseActivity implements StatusCallback, FlatPickerFragment.FlatPickerHost, View.OnClickListener {
    /**
     * Default-locale date and time format used for the entry and exit time fields.
     */
    private static final DateFormat dateTimeFormat = SimpleDateFormat.getDateTimeInstance();
    /**
     * Shared by every instance and by VendorPickerFragment. It is loaded once per process in
     * onCreate and written back as JSON under the visiPurposeNew preference whenever an entry is
     * added, retyped or deleted.
     */
    private static ArrayList<PurposeEntry> visitPurposes;
    /**
     * Cached per process: onCreate fetches gate settings only while this is still null, so later
     * instances reuse the result already fetched.
     */
    static VisitorSettings visitorSettings;
    private Visitor visitor;
    private long visitorId, societyId;
    /**
     * saveAfterPick marks a save that stopped to pick a purpose or to wait for a photo upload; the
     * pick or the upload completion calls saveVisitor again while it is set. scaleVisitorPhoto
     * comes from the preference of the same name, default true.
     */
    private boolean saveAfterPick, scaleVisitorPhoto;
    private View exitTimeContainer, entryTimeBox, otpVerifyForm;
    private FrameLayout fragmentHost;
    private BaseFragment currentFragment;
    private EditText nameInput, vehicleInput, addressInput, entryGateInput, entryTimeInput, exitGateInput, exitTimeInput;
    private View entryGateBox;
    private ImageView userPicView, iconView, expandedPicView;
    private TextView purposeView, flatNoView, mobileVerifyView;
    private View expandedView, changePicView;
    private File photoFile;
    private LinearLayout approvalForm;
    /**
     * newVisitor also allows photo capture and purpose changes for recent entries (see
     * populateFields). otpVerified decides the broadcast code and the approval check after saving.
     * uploading holds back saveVisitor until the photo upload ends. gateKeeper is derived from the
     * member type in bindVisitor.
     */
    private boolean newVisitor, photoExpanded, otpVerified, uploading, gateKeeper;
    private EditText otpInput;
    private Button exitButton;
    private MobileNumberControl mobileInput;
    private ErrorHandler messenger;
    private Ringtone alertRingtone;
    private Handler alertHandler;
    private Runnable alertTimeout;
    /**
     * notExited mirrors exitTime == null after each populateFields. pendingReport remembers a
     * report request that is waiting for the storage permission.
     */
    private boolean notExited, pendingReport;
    private SocietyPermissions permissions;

    /**
     * Server id of the file cache created by uploadPhoto, passed to submitVisitor as the photo id;
     * it stays 0 when no photo was captured.
     */
    private long uploadedPhotoId;
    private Menu optionsMenu;
    /**
     * Running expand or collapse animation, kept so the next one can cancel it first; the
     * listeners of both reset it to null.
     */
    private Animator expandAnimator;
    private int shortAnimDuration;

    /**
     * Returns early until both the menu and the visitor exist, because onCreateOptionsMenu and the
     * visitor load can finish in either order. Example: for a saved visitor who has exited (id 12,
     * notExited false), a gatekeeper sees none of add, report and save. Any other member sees
     * report and save but not add.
     */
    private void updateMenuVisibility() {
        if (optionsMenu == null || visitor == null)
            return;
        optionsMenu.findItem(R.id.action_add).setVisible(visitor.id > 0 && notExited);
        if (!gateKeeper) {
            optionsMenu.findItem(R.id.action_report).setVisible(visitor.id > 0);
            optionsMenu.findItem(R.id.action_save).setVisible(true);
        } else {
            optionsMenu.findItem(R.id.action_report).setVisible(false);
            optionsMenu.findItem(R.id.action_save).setVisible(visitor.id <= 0 || notExited);
        }
    }

    /**
     * Fetches the visitor by visitorId and societyId; on success bindVisitor replaces the current
     * record and rebuilds the views. onNotification also calls this to refresh after an approval
     * change for this visitor.
     */
    private void loadVisitor()
    {
        VisitorService service = initState().loadingDialog.createService(VisitorService.class);
        Call<Visitor> call = service.getVisitor(visitorId, societyId);
        new ApiCallback<Visitor>(call, initState(), this) {
            @Override
            public void onError(int messageCode, String message) {
                messenger.showError(message);
            }

            @Override
            public void onSuccess(Visitor result) {
                bindVisitor(result);
            }
        };
    }

    /**
     * Steps run in a fixed order. A flat picker still open has its selection applied first, so
     * flats chosen there are kept. A missing purpose opens the vendor picker and sets
     * saveAfterPick, so onVisitorSelected calls this again. An empty name stops here. A running
     * upload sets saveAfterPick, so the upload callback calls this again. Only after these checks
     * are the inputs copied into the visitor and submitVisitor called.
     */
    private void saveVisitor() {
        if (currentFragment != null && currentFragment instanceof FlatPickerFragment) {
            Collection<Apartment> selection = ((FlatPickerFragment) currentFragment).getSelectedApartments();
            onSelectionDone(selection, 0);
        }
        String name = nameInput.getText().toString();
        if (visitor.purpose == null || visitor.purpose.isEmpty()) {
            saveAfterPick = true;
            openVendorPicker();
            return;
        }
        // An empty name is signalled by AppException, which here just ends the save without
        // submitting anything.
        try {
            InputValidator.requireNotEmpty(name, nameInput, getString(R.string.error_field_required));
        } catch (AppException e) {
            return;
        }
        if (uploading) {
            saveAfterPick = true;
            showCurrentProgress();
            return;
        }
        saveAfterPick = false;
        visitor.name = name;
        visitor.address = addressInput.getText().toString();
        visitor.vehicleNumber = vehicleInput.getText().toString();
        visitor.dialCode = mobileInput.getDialCode();
        visitor.mobile = mobileInput.getMobileNumber();
        // A record created in onCreate already carries the screen's societyId; this fills it for a
        // visitor that arrived without one.
        if (visitor.societyId <= 0)
            visitor.societyId= societyId;
        submitVisitor(uploadedPhotoId);
    }

    /**
     * Adds the visitor when it has no server id yet; otherwise it sends the record to
     * updateVisitorEndTime with the society id. otpVerified is set from the id before the call, so
     * an update of a saved visitor counts as verified. The broadcast then carries code 21, and the
     * approval form is not reopened after saving.
     */
    private void submitVisitor(long photoId) {
        otpVerified =  visitor.id > 0;
        VisitorService service = initState().loadingDialog.createService(VisitorService.class);
        Call<Visitor> call = visitor.id <= 0 ? service.addVisitor(photoId, visitor) : service.updateVisitorEndTime(photoId, societyId, visitor);
        new ApiCallback<Visitor>(call, initState(), this) {
            @Override
            public void onError(int messageCode, String message) {
                messenger.showError(message);
            }

            @Override
            public void onSuccess(Visitor result) {
                visitorId = result.id;
                visitor = result;
                broadcastVisitorUpdate();
                boolean finish = true;
                if (visitor.exitTime == null) {
                    if (visitor.otpSent && !visitor.contactVerified) {
                        otpVerifyForm.setVisibility(View.VISIBLE);
                        finish = false;
                    }
                }
                if (visitor.forApproval && !otpVerified && visitor.flatIds.size() > 0) {
                    approvalForm.setVisibility(View.VISIBLE);
                    showApprovers();
                    finish = false;
                }
                if (finish)
                    finish();
                else
                    updateMenuVisibility();
            }
        };
    }

    /**
     * Attached only for new visitors without an expected-visitor id, one second after bindVisitor,
     * so leaving the mobile field looks up a previously recorded visitor.
     */
    private void setupMobileFocusListener() {
        mobileInput.setOnFocusChangeListener(this::onMobileFocusChanged);
    }

    private void onMobileFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            lookupVisitorByMobile();
        }
    }

    /**
     * Sends no request while no number is entered. The result is merged into the current visitor.
     * Type, vendorType, dial code, mobile and visitorId are always taken from it. Flats are taken
     * only when none are chosen, the purpose only when none is set, and the photo reference only
     * when nothing was captured locally. Name, address and vehicle number are taken only when the
     * matching input is empty, and populateFields then writes the merged record back into the
     * views.
     */
    private void lookupVisitorByMobile() {
        String mobileNumber = mobileInput.getMobileNumber();
        if (mobileNumber.isEmpty())
            return;
        VisitorService service = initState().loadingDialog.createService(VisitorService.class);
        Call<Visitor> call = service.findVisitorQuick(societyId, mobileInput.getDialCode(), mobileNumber);
        new ApiCallback<Visitor>(call, initState(), null) {
            @Override
            public void onSuccess(Visitor result) {
                if (visitor.flatIds.isEmpty() && result.flatIds != null && result.flatIds.size() > 0) {
                    visitor.flatIds = result.flatIds;
                }
                visitor.vendorType = result.vendorType;
                visitor.type = result.type;
                visitor.dialCode = result.dialCode;
                visitor.mobile = result.mobile;
                if (addressInput.getText().toString().isEmpty()) {
                    visitor.address = result.address;
                }
                if (nameInput.getText().toString().isEmpty()) {
                    visitor.name = result.name;
                }
                if (vehicleInput.getText().toString().isEmpty()) {
                    visitor.vehicleNumber = result.vehicleNumber;
                }
                visitor.visitorId = result.visitorId;
                if (visitor.purpose == null || visitor.purpose.isEmpty()) {
                    visitor.purpose = result.purpose;
                }
                if (photoFile == null) {
                    visitor.visitorPhoto = result.visitorPhoto;
                    visitor.photoSrcId = result.photoSrcId;
                    visitor.photoSrcType = result.photoSrcType;
                }
                if (permissions == null) {
                    PermissionDetails permissionDetails = SessionHelper.getPermissions(VisitorActivity.this, societyId);
                    permissions = permissionDetails.permissions;
                }
                populateFields();
            }
        };
    }

    /**
     * Stores the visitor and loads permissions for the screen's society, or for the visitor's own
     * society when the screen has none; gateKeeper follows the member type. A visitor without a
     * server id is treated as new: fields are filled, the mobile field gets focus and the flat
     * field becomes clickable. A saved visitor shows its mobile verification state, filled fields
     * and menu state, and gets a staff title when type is 1. Tapping to edit the exit time is
     * wired only for members who are not gatekeepers.
     */
    private void bindVisitor(Visitor visitor) {
        this.visitor = visitor;
        PermissionDetails permissionDetails = SessionHelper.getPermissions(this, societyId == 0 ? visitor.societyId : societyId);
        permissions = permissionDetails.permissions;
        gateKeeper = permissions.memberType == SocietyMemberType.GateKeeper;
        if (this.visitor.id <= 0) {
            newVisitor = true;
            populateFields();
            mobileInput.requestFocus();
            // The focus listener is attached one second later, so focus changes during that
            // second, including the one from requestFocus above, start no lookup. Visitors created
            // from an expected entry get no lookup at all.
            if (this.visitor.expectedId <= 0) {
                VisitorActivity activity = this;
                new Handler(getMainLooper()).postDelayed(() -> activity.setupMobileFocusListener(), 1000);
            }
            flatNoView.setOnClickListener(this);
        } else {
            showMobileVerification();
            populateFields();
            updateMenuVisibility();
            if (this.visitor.type == 1) {
                setTitle("View Staff");
                exitButton.setText(R.string.exit_staff);
            } else {
                setTitle("View Visitor");
            }
        }
        if (!gateKeeper) {
            exitTimeContainer.setOnClickListener(this);
            exitTimeInput.setOnClickListener(this);
        }
    }

    /**
     * Clears the field and asks the apartment table for each flat id. Every callback appends its
     * short name with a comma separator, so the text grows in the order the callbacks arrive.
     * Example: flats answering A-101 and then B-2 show A-101, B-2.
     */
    private void showFlatNames() {
        flatNoView.setText("");
        for (final long flatId : visitor.flatIds ) {
            getSocietyDataLoader().getApartmentTable().getApartment(this, societyId, flatId, new TaskCallback<Apartment>() {
                @Override
                protected void onSuccess(Apartment result) {
                    String selNames = flatNoView.getText().toString();
                    if (!selNames.isEmpty()) {
                        selNames += ", " + result.shortName;
                        flatNoView.setText(selNames);
                    } else {
                        flatNoView.setText(result.shortName);
                    }
                }
            });
        }
    }

    /**
     * Only the flat field and the exit-time fields use this listener. Exit time is picked in two
     * steps: DatePickerFragment chooses the day, preset to the current exit time when there is
     * one, and pickExitTime then asks for the hour and minute.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.flat_no) {
            openFlatPicker();
        } else if (id == R.id.exitTimeContainer || id == R.id.exitTime) {
            DatePickerFragment dpf = new DatePickerFragment();
            if (visitor.exitTime != null)
                dpf.setDate(visitor.exitTime);
            VisitorActivity activity = this;
            dpf.setDateListener(date -> activity.pickExitTime(date));
            dpf.show(getSupportFragmentManager(), "exitPicker");
        }
    }

    /**
     * Clears stale errors, shows the host frame, hides the keyboard and replaces any fragment in
     * the host with a flat picker for the society. The picker reports through onSelectionDone and
     * reads the current choice through getSelectedIds. currentFragment is set here because
     * saveVisitor, onDone and onBackPressed all check it.
     */
    private void openFlatPicker() {
        nameInput.setError(null);
        mobileInput.setError(null);
        fragmentHost.setVisibility(View.VISIBLE);
        FilePicker.hideKeyboard(nameInput);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        currentFragment = FlatPickerFragment.newInstance(societyId, true, 0);
        ft.replace(R.id.fragmentHost, currentFragment).commit();
    }

    /**
     * Replaces the visitor's flat ids with the picked apartments in iteration order. It shows
     * their short names joined by commas, or the select_flat prompt when nothing is picked, and
     * onDone then closes the picker. Example: picking A-101 and B-2 stores both ids and shows
     * A-101, B-2. The tag argument is not read.
     */
    @Override
    public void onSelectionDone(Collection<Apartment> apartmentNames, int tag) {
        this.visitor.flatIds.clear();
        StringBuilder builder = new StringBuilder();
        boolean commaNeeded = false;
        visitor.flatIds.clear();
        for (Apartment apt : apartmentNames) {
            if (commaNeeded) {
                builder.append(", ");
            }
            builder.append(apt.shortName);
            commaNeeded = true;
            visitor.flatIds.add(apt.id);
        }
        String selNames = builder.toString();
        if (selNames.isEmpty()) {
            flatNoView.setText(R.string.select_flat);
        } else {
            flatNoView.setText(selNames);
        }
        onDone();
    }

    /**
     * Returns a copy, so changes the picker makes to the set do not touch visitor.flatIds before
     * onSelectionDone.
     */
    @Override
    public Set<Long> getSelectedIds() {
        return new HashSet<>(visitor.flatIds);
    }

    /**
     * Rebuilds the approval rows from scratch on every call. With no approvers, one yellow row
     * says whether entry was unapproved (no flats), is still waiting for approval, or, after exit,
     * got no response. Otherwise each approver gets a row whose color and text follow its state. A
     * state outside 0 to 6 still adds a row with the layout's default look. Only state 3 adds
     * accept and reject buttons, which carry the approver in their tag for keepParcelAtGate and
     * rejectParcelAtGate.
     */
    private void showApprovers() {
        approvalForm.removeAllViews();
        if (visitor.approvers.isEmpty()) {
            View vw = getLayoutInflater().inflate(R.layout.visitor_status_entry, approvalForm, false);
            TextView text = vw.findViewById(android.R.id.text1);
            if (visitor.exitTime == null) {
                if (visitor.flatIds.size() <= 0) {
                    text.setText(getString(R.string.unapproved_entry));
                } else {
                    text.setText(getString(R.string.pending_visitor_approval));
                }
            } else {
                text.setText(getString(R.string.no_approval_response));
            }
            text.setBackgroundResource(R.drawable.rounded_corner_yellow);
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            approvalForm.addView(vw);
        } else {
            for (VisitorApprover approver : visitor.approvers) {
                View vw = getLayoutInflater().inflate(R.layout.visitor_status_entry, approvalForm, false);
                TextView text = vw.findViewById(android.R.id.text1);
                // Example: flatNo A-101 with userName Owner gives A-101(Owner); without a flat
                // number only the user name is used.
                String ownerName = approver.flatNo == null ? approver.userName : approver.flatNo + "(" + approver.userName + ")";
                switch (approver.state) {
                    case 0:
                        vw.setBackgroundResource(R.drawable.rounded_corner_gray);
                        text.setText(getString(R.string.pending_flat_approval, approver.flatNo));
                        break;
                    case 1:
                        vw.setBackgroundResource(R.drawable.rounded_corner_green);
                        text.setText(getString(R.string.flat_approved, ownerName));
                        break;
                    case 2:
                        vw.setBackgroundResource(R.drawable.rounded_corner_red);
                        text.setText(getString(R.string.flat_rejected, ownerName));
                        break;
                    case 3:
                        vw.setBackgroundResource(R.drawable.rounded_corner_blue);
                        text.setText(getString(R.string.flat_keep_at_gate, ownerName));
                        Button accept = vw.findViewById(android.R.id.button1);
                        accept.setVisibility(View.VISIBLE);
                        accept.setTag(approver);
                        VisitorActivity activity = this;
                        accept.setOnClickListener(view -> activity.keepParcelAtGate(view));
                        Button reject = vw.findViewById(android.R.id.button2);
                        reject.setVisibility(View.VISIBLE);
                        reject.setTag(approver);
                        reject.setOnClickListener(view -> activity.rejectParcelAtGate(view));
                        break;
                    case 4:
                        vw.setBackgroundResource(R.drawable.rounded_corner_blue);
                        text.setText(getString(R.string.parcel_kept_at_gate, approver.flatNo, approver.userName));
                        break;
                    case 5:
                        vw.setBackgroundResource(R.drawable.rounded_corner_red);
                        text.setText(getString(R.string.reject_to_keep_at_gate, ownerName));
                        break;
                    case 6:
                        vw.setBackgroundResource(R.drawable.rounded_corner_blue);
                        text.setText(getString(R.string.flat_parcel_collected, ownerName, approver.givenTo));
                        break;
                }
                approvalForm.addView(vw);
            }
        }
    }

    /**
     * The icon comes from the server's visitor type image endpoint keyed by the visitor's type and
     * vendorType, so a purpose picked in the vendor picker changes the icon on the next call. The
     * text falls back to the need_visitor_purpose prompt while no purpose is set.
     */
    private void showPurpose() {
        String url = ApiSession.getInstance().getBaseUrl() + "/rest/visitor/type/image?societyId=" + societyId + "&visitorType=" + visitor.type + "&vendorType=" + visitor.vendorType;
        RequestManagers.forFragmentActivity(this).load(url).centerInside().into(iconView);
        if (visitor.purpose != null && !visitor.purpose.isEmpty())
            purposeView.setText(visitor.purpose);
        else
            purposeView.setText(R.string.need_visitor_purpose);
    }

    /**
     * Uses the same host handling as openFlatPicker but leaves the keyboard alone. The flat id
     * passed is used only when exactly one flat is chosen and is 0 otherwise. Example: flatIds
     * [42] passes 42, while [42, 43] or [] passes 0.
     */
    private void openVendorPicker() {
        nameInput.setError(null);
        mobileInput.setError(null);
        fragmentHost.setVisibility(View.VISIBLE);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        long flatId = visitor.flatIds.size() == 1 ? visitor.flatIds.get(0)  : 0;
        currentFragment = VendorPickerFragment.newInstance(societyId, flatId);
        ft.replace(R.id.fragmentHost, currentFragment).commit();
    }

    /**
     * Shows nothing when the visitor has no mobile; otherwise the text and color follow
     * contactVerified. The view is never hidden here, so after a successful OTP it only switches
     * to the verified text.
     */
    private void showMobileVerification() {
        if (visitor.mobile != null && !visitor.mobile.isEmpty()) {
            mobileVerifyView.setVisibility(View.VISIBLE);
            if (visitor.contactVerified) {
                mobileVerifyView.setText(getString(R.string.mobile_verified));
                mobileVerifyView.setTextColor(ContextCompat.getColor(this, R.color.approvedColor));
            } else {
                mobileVerifyView.setText(getString(R.string.mobile_not_verified));
                mobileVerifyView.setTextColor(ContextCompat.getColor(this, R.color.rejectedColor));
            }
        }
    }

    /**
     * Writes the visitor into every field and recomputes notExited. For saved visitors it also
     * decides editability. A visitor manager may edit a visitor still inside during the first five
     * minutes after entry, which also sets newVisitor so photo capture and purpose changes are
     * allowed; otherwise the record is read-only. The exit button appears for gatekeepers or for
     * the user who added the visitor, and exited visitors show the exit time box instead.
     */
    private void populateFields() {
        nameInput.setText(visitor.name);
        vehicleInput.setText(visitor.vehicleNumber);
        addressInput.setText(visitor.address);
        if (visitor.addedByName != null && !visitor.addedByName.isEmpty()) {
            entryGateBox.setVisibility(View.VISIBLE);
            entryGateInput.setText(visitor.addedByName);
        }
        notExited = visitor.exitTime == null;
        if (visitor.entryTime != null) {
            entryTimeInput.setText(dateTimeFormat.format(visitor.entryTime));
        }
        if (visitor.flatIds.size() > 0) {
            showFlatNames();
        }
        if (visitor.dialCode > 0) {
            mobileInput.setCountryAndNumber(visitor.dialCode, visitor.mobile);
        }
        showPurpose();
        if (visitor.visitorPhoto > 0) {
            // The thumbnail URL is built from the visitor id and its photo source. The memory
            // cache is skipped, so any image already held in memory for this URL is not reused.
            ApiSession session = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl());
            String url = session.getBaseUrl() + "/rest/visitor/" + visitor.id + "/image/thumbnail?societyId=" + societyId + "&srcType=" + visitor.photoSrcType +  "&srcId=" + visitor.photoSrcId;
            RequestManagers.forFragmentActivity(this).load(url).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerInside().skipMemoryCache(true).into(userPicView);
        }
        if (visitor.forApproval) {
            approvalForm.setVisibility(View.VISIBLE);
            showApprovers();
        } else if (visitor.approvers != null && !visitor.approvers.isEmpty()) {
            approvalForm.setVisibility(View.VISIBLE);
            showApprovers();
        }
        if (visitor.id > 0) {
            boolean visitorReadonly = !permissions.canManageVisitors();
            if (notExited) {
                // Before exit, fields stay editable only for a visitor manager within five minutes of entry.
                boolean keepReadonly = true;
                if (permissions.canManageVisitors()) {
                    // Example: with entry at 10:00, a check at 10:04 satisfies entryTime >= now -
                    // 300000 ms and keeps the form editable; at 10:06 it is read-only.
                    if (visitor.entryTime.getTime() >= (new Date().getTime() - 300_000)) {
                        newVisitor = true;
                        keepReadonly = visitorReadonly;
                    }
                    if (visitor.otpSent && !visitor.contactVerified) {
                        otpVerifyForm.setVisibility(View.VISIBLE);
                    }
                } else if (visitor.type == 1) {
                    keepReadonly = visitorReadonly;
                }
                if (gateKeeper || visitor.addedBy == PermissionCache.currentUserId)
                    exitButton.setVisibility(View.VISIBLE);
                visitorReadonly = keepReadonly;
            } else {
                exitTimeContainer.setVisibility(View.VISIBLE);
            }
            // In this method, read-only only clears field errors and dismisses the keyboard; the
            // inputs are not disabled here.
            if (visitorReadonly) {
                clearFieldErrors();
            }
            entryTimeBox.setVisibility(View.VISIBLE);
            if (visitor.exitByName != null && !visitor.exitByName.isEmpty()) {
                findViewById(R.id.exitGateContainer).setVisibility(View.VISIBLE);
                exitGateInput.setText(visitor.exitByName);
            }
        }
        // Empty text for a visitor still inside, so an exit time shown for an earlier record does
        // not linger.
        String exitTimeStr = visitor.exitTime != null ? dateTimeFormat.format(visitor.exitTime) : "";
        exitTimeInput.setText(exitTimeStr);
    }

    /**
     * The camera permission comes first. Without it the request uses code 40, and
     * onRequestPermissionsResult calls this again once it is granted. An earlier temporary photo
     * is deleted before a new file is made, so one capture file is kept at a time. The camera
     * writes into that file's FileProvider URI and returns to onDeferredActivityResult with
     * request code 30.
     */
    private void capturePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    40);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            if (photoFile != null) {
                photoFile.delete();
                photoFile = null;
            }
            photoFile = FilePicker.createTempImageFile(this);
            Uri photoURI = FileProvider.getUriForFile(this, AppConfig.fileProviderAuthority, photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, 30);
        } else {
            messenger.showError("No camera app found to capture photo. Make sure your mobile camera app has necessary permissions.");
        }
    }

    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30 && resultCode == RESULT_OK) {
            if (scaleVisitorPhoto && photoFile != null) {
                showCurrentProgress();
                // Progress stays shown until the task succeeds, and only then does the upload
                // start, so the upload reads the file after the task has run.
                BitmapFileSaveTask task = new BitmapFileSaveTask(this, photoFile.getAbsolutePath(), 512, new TaskCallback<String>() {
                    @Override
                    protected void onSuccess(String result) {
                        dismiss();
                        uploadPhoto();
                    }
                });
                task.execute();
            } else
                uploadPhoto();
        } else {
            if (photoFile != null) {
                photoFile.delete();
            }
            photoFile = null;
        }
    }

    /**
     * Shows the local file at once in the thumbnail, and in the enlarged view if it is open, then
     * uploads in two calls. createFileCache returns an id kept in uploadedPhotoId, and the file is
     * then sent as a multipart part to that id. uploading stays true until the second call ends
     * either way, which makes saveVisitor wait, and a save that waited resumes from the success
     * callback. The input stream is closed in both callbacks of the second call.
     */
    private void uploadPhoto() {
        Glide.with(this)
                .load(photoFile)
                .into(userPicView);
        if (photoExpanded) {
            Glide.with(this)
                    .load(photoFile)
                    .into(expandedPicView);
        }
        uploading = true;
        FileCacheService cacheService = initState().loadingDialog.createService(FileCacheService.class);
        Call<Long> call = cacheService.createFileCache();
        new ApiCallback<Long>(call, initState(), null) {
            @Override
            public void onError(int messageCode, String message) {
                VisitorActivity.this.uploading = false;
                messenger.showError(message);
            }

            @Override
            public void onSuccess(Long result) {
                uploadedPhotoId = result;
                try {
                    final FileInputStream stream = new FileInputStream(photoFile);
                    MultipartBody.Part body = FileUtils.streamPart(photoFile.getName(), stream, getApiService().resolveContentType(photoFile.getAbsolutePath()));
                    final Call<FileInfo> call = cacheService.uploadAttachment(uploadedPhotoId, body);
                    new ApiCallback<FileInfo>(call, initState(), null) {
                        @Override
                        public void onError(int messageCode, String message) {
                            try {
                                stream.close();
                            } catch (Exception ex) {}
                            VisitorActivity.this.uploading = false;
                            messenger.showError(message);
                        }

                        @Override
                        public void onSuccess(FileInfo result) {
                            try {
                                stream.close();
                            } catch (Exception ex) {}
                            VisitorActivity.this.uploading = false;
                            if (VisitorActivity.this.saveAfterPick) {
                                dismiss();
                                VisitorActivity.this.saveVisitor();
                            }
                        }
                    };
                } catch (FileNotFoundException ex) {
                    uploading = false;
                    messenger.showError("Failed to read image file. " + ex.getMessage());
                }
            }
        };
    }

    /**
     * Combines the day from the date picker with the hour and minute chosen in the time dialog.
     * The dialog starts at the hour and minute of the current exit time. Example: picking a day
     * and then 14:30 stores that day at 14:30 and shows it in the default date-time format.
     * Cancelling the time dialog leaves the exit time as it was.
     */
    private void pickExitTime(final Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(visitor.exitTime);
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                visitor.exitTime = date;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(visitor.exitTime);
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                visitor.exitTime = calendar.getTime();
                exitTimeInput.setText(dateTimeFormat.format(visitor.exitTime));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        dialog.show();
    }

    /**
     * Sends the trimmed code for this visitor, and an empty code stops before any request. Error
     * code 50007 is shown on the OTP field as a wrong code; other errors go to the messenger. On
     * success the verified record replaces the current one, the form hides and listeners get code
     * 21. The screen closes unless approval is required while no approver entries exist yet.
     */
    private void verifyOtp(View view) {
        String otp = otpInput.getText().toString().trim();
        if (otp.isEmpty()) {
            otpInput.setError("Please enter OTP");
            otpInput.requestFocus();
            return;
        }
        otpInput.setError(null);
        VisitorService service = initState().loadingDialog.createService(VisitorService.class);
        Call<Visitor> call = service.verifyVisitorOtp(visitor.id, otp);
        new ApiCallback<Visitor>(call, initState(), this) {
            @Override
            public void onError(int messageCode, String message) {
                if (messageCode == 50007) {
                    otpInput.setError("Invalid OTP. Please enter correct OTP and retry.");
                } else {
                    messenger.showError(message);
                }
            }

            @Override
            public void onSuccess(Visitor result) {
                visitor = result;
                otpVerified = true;
                otpVerifyForm.setVisibility(View.GONE);
                broadcastVisitorUpdate();
                showMobileVerification();
                Toast.makeText(VisitorActivity.this, "Visitor Verified", Toast.LENGTH_SHORT).show();
                if (!visitor.forApproval || visitor.approvers.size() != 0)
                    finish();
            }
        };
    }

    /**
     * Asks the server to send a new code; the result body is used only for the confirmation toast.
     */
    private void resendOtp(View view) {
        VisitorService service = initState().loadingDialog.createService(VisitorService.class);
        Call<ResourceState> call = service.resendVisitorOtp(visitor.id);
        new ApiCallback<ResourceState>(call, initState(), this) {
            @Override
            public void onError(int messageCode, String message) {
                messenger.showError(message);
            }

            @Override
            public void onSuccess(ResourceState result) {
                Toast.makeText(VisitorActivity.this, "OTP Sent", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Sends the current visitor through LocalBroadcastManager with the action string action, so
     * in-process receivers can refresh. The code is 21 when otpVerified is set and 20 otherwise.
     * Since submitVisitor sets otpVerified from the id before saving, a first save of a new
     * visitor sends 20 and an update sends 21.
     */
    private void broadcastVisitorUpdate() {
        Intent broadcast = new Intent("action");
        broadcast.putExtra("visitor", visitor);
        broadcast.putExtra("code", otpVerified ? 21 : 20);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
    }

    /**
     * With no photo on the server or on disk, a tap captures one, but only while the record is
     * editable as new. Otherwise the photo opens enlarged, preferring the local capture over the
     * full-size server image, whose URL is the thumbnail path without /thumbnail. The
     * change-picture button is hidden for records that are not editable.
     */
    private void onPhotoClicked(View view) {
        if (visitor.visitorPhoto <= 0 && photoFile == null) {
            if (newVisitor) {
                capturePhoto();
            }
            return;
        }
        if (photoFile != null)
            RequestManagers.forFragmentActivity(this).load(photoFile).centerInside().into(expandedPicView);
        else {
            String url = ApiSession.getInstance().getBaseUrl() + "/rest/visitor/" + visitor.id + "/image?societyId=" + societyId +  "&srcType=" + visitor.photoSrcType + "&srcId=" + visitor.photoSrcId;
            RequestManagers.forFragmentActivity(this).load(url).centerInside().into(expandedPicView);
        }
        if (!newVisitor)
            changePicView.setVisibility(View.GONE);
        animatePhotoExpand();
    }

    private void onChangePicClicked(View view) {
        capturePhoto();
    }

    /**
     * Stamps the current time as exit only when none is set, so an exit time picked earlier is
     * kept. It then runs the full save path with all its checks.
     */
    private void onExitClicked(View view) {
        if (visitor.exitTime == null)
            visitor.exitTime = new Date();
        saveVisitor();
    }

    /**
     * Zooms the enlarged view from the thumbnail's place to the container. Both rectangles are
     * moved into container coordinates, then the start rectangle is widened or heightened to the
     * container's aspect ratio so scaling keeps proportions. Example: a 100x100 thumbnail and a
     * 1000x1500 container take the else branch. startScale is 100/1000 = 0.1 and startHeight is
     * 150, so 25 px are added above and below. With the pivot at the top left, position and scale
     * move together.
     */
    private void animatePhotoExpand() {
        if (expandAnimator != null) {
            expandAnimator.cancel();
        }
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        userPicView.getGlobalVisibleRect(startBounds);
        View container = findViewById(R.id.container);
        container.getGlobalVisibleRect(finalBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        float startScale;
        if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }
        // The thumbnail is hidden while the enlarged copy is shown; collapsePhoto restores it.
        userPicView.setAlpha(0f);
        expandedView.setVisibility(View.VISIBLE);
        photoExpanded = true;
        expandedView.setPivotX(0f);
        expandedView.setPivotY(0f);
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expandedView, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedView, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedView, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedView, View.SCALE_Y, startScale, 1f));
        set.setDuration(shortAnimDuration);
        set.setInterpolator(new DecelerateInterpolator());
        float finalStartScale = startScale;
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expandAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                expandAnimator = null;
            }
        });
        set.start();
        expandAnimator = set;
        // A tap on the enlarged view collapses it back to these start bounds and scale;
        // onBackPressed reuses this tap through callOnClick.
        final float startScaleFinal = finalStartScale;
        expandedView.setOnClickListener(view -> collapsePhoto(startBounds, startScaleFinal, view));
    }

    /**
     * Animates back to the bounds and scale computed when expanding. Both end and cancel restore
     * the thumbnail, hide the enlarged view and clear photoExpanded, so an interrupted collapse
     * reaches the same end state.
     */
    private void collapsePhoto(final Rect startBounds, float startScaleFinal, View view) {
        if (expandAnimator != null) {
            expandAnimator.cancel();
        }
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expandedView, View.X, startBounds.left))
                .with(ObjectAnimator.ofFloat(expandedView, View.Y, startBounds.top))
                .with(ObjectAnimator.ofFloat(expandedView, View.SCALE_X, startScaleFinal))
                .with(ObjectAnimator.ofFloat(expandedView, View.SCALE_Y, startScaleFinal));
        set.setDuration(shortAnimDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                userPicView.setAlpha(1f);
                expandedView.setVisibility(View.INVISIBLE);
                expandAnimator = null;
                photoExpanded = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                userPicView.setAlpha(1f);
                expandedView.setVisibility(View.INVISIBLE);
                expandAnimator = null;
                photoExpanded = false;
            }
        });
        set.start();
        expandAnimator = set;
    }

    /**
     * Hands the number from the mobile control to the dialer and does nothing when it is empty.
     */
    private void onCallClicked(View view) {
        String callNo = mobileInput.getFullNumber();
        if (callNo != null && !callNo.isEmpty()) {
            ContactActions.dialPhone(this, callNo);
        }
    }

    private void onIconClicked(View view) {
        if (newVisitor)
            openVendorPicker();
    }

    /**
     * Requests the society's visitor report for this dial code and mobile through
     * DialogUtils.downloadFile and names the file Visitor_ followed by the mobile number.
     */
    private void generateReport() {
        String fileName = "Visitor_" + visitor.mobile + ".pdf";
        String urlPath = "/rest/societies/" + societyId + "/visitor/report?dialCode=" + visitor.dialCode + "&mobile=" + visitor.mobile;
        DialogUtils.downloadFile(this, initState(), messenger, urlPath, fileName, "Visitor report");
    }


    /**
     * A report needs a mobile number, so without one a dialog explains this and nothing is
     * requested. Without the write storage permission, pendingReport is set and the permission is
     * requested with code 8. onRequestPermissionsResult then generates the report once it is
     * granted.
     */
    private void requestReport() {
        if (visitor.mobile == null || visitor.mobile.isEmpty()) {
            androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
            dialog.setTitle("Missing Mobile");
            dialog.setMessage("Report can be generated only for visitor with mobile number. Make sure to record the visitor mobile number.")
                    .setCancelable(true).setPositiveButton("OK", (dialogInterface, i) -> {});
            dialog.show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingReport = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    8);
        } else {
            generateReport();
        }
    }

    /**
     * Asks the server to send the parcel OTP for keeping this visitor's parcel at the gate. On
     * success listeners are notified and the screen closes. It is reached from the add menu item
     * after a confirmation dialog.
     */
    private void sendParcelOtp() {
        VisitorService service = initState().loadingDialog.createService(VisitorService.class);
        Call<Visitor> call = service.keepParcelAtGate(visitor.id, societyId);
        new ApiCallback<Visitor>(call, initState(), this) {
            @Override
            public void onError(int messageCode, String message) {
                messenger.showError(message);
            }

            @Override
            public void onSuccess(Visitor result) {
                Toast.makeText(VisitorActivity.this, R.string.parcel_otp_sent, Toast.LENGTH_SHORT).show();
                broadcastVisitorUpdate();
                finish();
            }
        };
    }

    /**
     * Handles the accept button of an approver row in state 3, taking the approver from the tag
     * set in showApprovers. When the returned visitor has exited the screen closes; otherwise its
     * fields and approval rows are rebuilt from the returned record.
     */
    private void keepParcelAtGate(View view) {
        VisitorService service = initState().loadingDialog.createService(VisitorService.class);
        final VisitorApprover approver = (VisitorApprover) view.getTag();
        Call<Visitor> call = service.keepVisitorAtFlatGate(visitor.id, approver.flatId);
        new ApiCallback<Visitor>(call, initState(), this) {
            @Override
            public void onError(int messageCode, String message) {
                messenger.showError(message);
            }

            @Override
            public void onSuccess(Visitor result) {
                broadcastVisitorUpdate();
                Toast.makeText(VisitorActivity.this, getString(R.string.parcel_otp_sent), Toast.LENGTH_SHORT).show();
                if (result.exitTime != null)
                    finish();
                else {
                    visitor = result;
                    populateFields();
                }
            }
        };
    }

    /**
     * Handles the reject button of a state 3 row, with the same close-or-refresh rule as
     * keepParcelAtGate.
     */
    private void rejectParcelAtGate(View view) {
        VisitorService service = initState().loadingDialog.createService(VisitorService.class);
        final VisitorApprover approver = (VisitorApprover) view.getTag();
        Call<Visitor> call = service.rejectVisitorAtGate(visitor.id, approver.flatId);
        new ApiCallback<Visitor>(call, initState(), this) {
            @Override
            public void onError(int messageCode, String message) {
                messenger.showError(message);
            }

            @Override
            public void onSuccess(Visitor result) {
                broadcastVisitorUpdate();
                Toast.makeText(VisitorActivity.this, R.string.parcel_rejected, Toast.LENGTH_SHORT).show();
                if (result.exitTime != null)
                    finish();
                else {
                    visitor = result;
                    populateFields();
                }
            }
        };
    }

    @Override
    public void showMessage(String message) {
        messenger.showError(message);
    }

    private void hideFragmentHost() {
        fragmentHost.setVisibility(View.GONE);
    }

    private void hideFragmentHostOnUiThread() {
        VisitorActivity activity = this;
        getActivity().runOnUiThread(() -> activity.hideFragmentHost());
    }

    /**
     * Posts the hide 300 ms later on the main looper, so the host frame stays visible for that
     * time after the removal commits.
     */
    private void hideFragmentDelayed() {
        VisitorActivity activity = this;
        new Handler(getMainLooper()).postDelayed(() -> activity.hideFragmentHostOnUiThread(), 300);
    }

    /**
     * Removes the open picker with a close transition and forgets it at once, so saveVisitor and
     * onBackPressed see no open picker. The host frame is hidden only after the commit and the
     * delay. With no picker open nothing happens, so repeated calls do no harm.
     */
    @Override
    public void onDone() {
        if (currentFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            VisitorActivity activity = this;
            ft.runOnCommit(() -> activity.hideFragmentDelayed());
            ft.remove(currentFragment).commit();
            currentFragment = null;
        }
    }

    /**
     * Back first collapses an enlarged photo. Next it lets an open picker handle it, through
     * BackHandler when the picker implements that and otherwise by closing it. Only then does it
     * leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (photoExpanded) {
            expandedView.callOnClick();
        } else if (currentFragment != null) {
            if (currentFragment instanceof BackHandler) {
                ((BackHandler) currentFragment).handleBack();
            } else {
                onDone();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * vendorType 0 with serviceType -1 is the Other Visitor row that loadPurposes adds last, and
     * it asks for a free-text purpose. Empty text is ignored and the picker stays open. Text not
     * found case-insensitively among the custom purposes is appended, and the whole list is stored
     * as JSON. Any other item copies its vendor type, service type and name into the visitor. An
     * expected visitor also fills name and address where they are empty. A waiting save resumes
     * before the picker closes.
     */
    @Override
    public void onVisitorSelected(VendorPickerItem item) {
        if (item.vendorType == 0 && item.serviceType == -1) {
            DialogUtils.showOptionalTextInputDialog(this, "Purpose", "Please provide purpose of visit", 1, "", new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String text) {
                    if (text.isEmpty())
                        return;
                    boolean found = false;
                    for (PurposeEntry entry: visitPurposes) {
                        if (entry.name.equalsIgnoreCase(text)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(VisitorActivity.this);
                        PurposeEntry entry = new PurposeEntry();
                        entry.name = text;
                        entry.visitorType = 0;
                        visitPurposes.add(entry);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("visiPurposeNew", new GsonBuilder().create().toJson(visitPurposes));
                        editor.apply();
                    }
                    visitor.vendorType = item.vendorType;
                    visitor.type = 0;
                    visitor.purpose = text;
                    showPurpose();
                    if (saveAfterPick) {
                        saveVisitor();
                    }
                    onDone();
                }

                @Override
                public void onTextCancelled() {

                }
            });
        } else {
            visitor.vendorType = item.vendorType;
            visitor.type = item.serviceType;
            visitor.purpose = item.name;
            showPurpose();
            if (item.expected != null) {
                if (nameInput.getText().toString().isEmpty()) {
                    nameInput.setText(item.expected.name);
                }
                if (addressInput.getText().toString().isEmpty()) {
                    addressInput.setText(item.expected.address);
                }
            }
            if (saveAfterPick) {
                saveVisitor();
            }
            onDone();
        }
    }

    /**
     * Clears errors on the text inputs and closes the mobile keyboard; populateFields calls it for
     * read-only records.
     */
    private void clearFieldErrors() {
        AppStorage.clearError(nameInput);
        AppStorage.clearError(vehicleInput);
        AppStorage.clearError(addressInput);
        AppStorage.clearError(entryGateInput);
        mobileInput.dismissKeyboard();
    }

    /**
     * Reloads only for approval notifications about the visitor on screen, and only once that
     * visitor has a server id. The reload is posted to the UI thread because loadVisitor touches
     * views.
     */
    @Override
    public boolean onNotification(Notification notification, Object content) {
        if (notification.notificationType == NotificationType.VisitorApproval && visitor != null && visitor.id > 0) {
            Visitor visitor = (Visitor) content;
            if (visitor != null && visitor.id == this.visitor.id)
                runOnUiThread( () -> loadVisitor());
        }
        return false;
    }
    /**
     * Silences the alert ringtone; onCreate hands this to ErrorHandler as its callback.
     */
    private void stopAlertRingtone() {
        if (alertRingtone != null) {
            alertRingtone.stop();
            alertRingtone = null;
        }
    }

    /**
     * Runs from the thirty-second alert timeout. Clearing the handler and task first keeps
     * onDestroy from removing a callback that has already run.
     */
    private void dismissAlert() {
        alertHandler = null;
        alertTimeout = null;
        finish();
    }

    @Override
    public BillDataProvider getRequestTracker() {
        return this;
    }

    /**
     * Views are bound first because bindVisitor and populateFields use them. Alert mode and the
     * shared caches are set up next. The visitor is resolved last, with saved state taking
     * precedence over the intent, and click listeners are attached after binding.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        visitor = (Visitor) intent.getSerializableExtra("visitor");
        visitorId = intent.getLongExtra("visitorId", 0);
        societyId = intent.getLongExtra("societyId", 0);
        exitTimeContainer = findViewById(R.id.exitTimeContainer);
        entryTimeBox = findViewById(R.id.entryTimeBox);
        otpVerifyForm = findViewById(R.id.otpVerifyForm);
        fragmentHost = findViewById(R.id.fragmentHost);
        otpInput = findViewById(R.id.otp);
        mobileVerifyView = findViewById(R.id.mobileVerify);
        nameInput = findViewById(R.id.name);
        vehicleInput = findViewById(R.id.vehicle);
        addressInput = findViewById(R.id.address);
        entryGateBox = findViewById(R.id.entryGateBox);
        entryGateInput = findViewById(R.id.entryGate);
        entryTimeInput = findViewById(R.id.entryTime);
        exitGateInput = findViewById(R.id.exitGate);
        exitTimeInput = findViewById(R.id.exitTime);
        flatNoView = findViewById(R.id.flat_no);
        mobileInput = findViewById(R.id.mobileNo);
        userPicView = findViewById(R.id.userPic);
        approvalForm = findViewById(R.id.approvalForm);
        expandedView = findViewById(R.id.expandedView);
        expandedPicView = findViewById(R.id.expandedPic);
        changePicView = findViewById(R.id.changePic);
        iconView =  findViewById(android.R.id.icon);
        purposeView = findViewById(android.R.id.text1);
        exitButton = findViewById(R.id.doExit);
        View callBtn = findViewById(R.id.callContact);

        messenger = new ErrorHandler(this, () -> stopAlertRingtone());
        // In alert mode the window shows over the lock screen, turns the screen on and keeps it
        // on, and newer releases also use the activity-level calls and ask to dismiss the
        // keyguard. The alert notification is cancelled by tag valert plus the id, with the id
        // narrowed to int. The default ringtone plays, and after 30000 ms dismissAlert closes the
        // screen.
        if (intent.getBooleanExtra("visitorAlert", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
                KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (keyguard != null)
                    keyguard.requestDismissKeyguard(this, null);
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel("valert" + visitorId, (int) visitorId);
                alertRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                if (alertRingtone != null)
                    alertRingtone.play();
            }
            messenger.showInfo(getString(R.string.visitor_overtime));
            alertHandler = new Handler(getMainLooper());
            alertTimeout = () -> dismissAlert();
            alertHandler.postDelayed(alertTimeout, 30000);
        }

        shortAnimDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Fetched only while the static cache is empty. An error leaves it null, so the next
        // screen tries again.
        if (visitorSettings == null) {
            VisitorService service = initState().loadingDialog.createService(VisitorService.class);
            Call<VisitorSettings> call = service.getGateSettings(societyId);
            new ApiCallback<VisitorSettings>(call, initState(), this) {
                @Override
                public void onError(int messageCode, String message) {
                    messenger.showError(message);
                }

                @Override
                public void onSuccess(VisitorSettings result) {
                    visitorSettings = result;
                }
            };
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        scaleVisitorPhoto = preferences.getBoolean("scaleVisitorPhoto", true);
        // Custom purposes load once per process. Version 0 means the list was kept as a string set
        // under visiPurposeNew. Each string becomes an entry of type 0, the old key is removed,
        // and the list is written back as JSON under the same key with version 1. Later starts
        // parse that JSON, and an empty value gives an empty list.
        if (visitPurposes == null) {
            int version = preferences.getInt("visiPurposeVer", 0);
            if (version == 0) {
                Set<String> purposes = preferences.getStringSet("visiPurposeNew", new HashSet<>());
                visitPurposes = new ArrayList<>();
                if (purposes != null) {
                    for (String purpose : purposes) {
                        PurposeEntry entry = new PurposeEntry();
                        entry.name = purpose;
                        entry.visitorType = 0;
                        visitPurposes.add(entry);
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("visiPurposeNew");
                    editor.apply();
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("visiPurposeVer", 1);
                editor.putString("visiPurposeNew", new GsonBuilder().create().toJson(visitPurposes));
                editor.apply();
            } else {
                String json = preferences.getString("visiPurposeNew", "");
                if (json == null || json.isEmpty()) {
                    visitPurposes = new ArrayList<>();
                } else {
                    visitPurposes = new GsonBuilder().create().fromJson(json, new TypeToken<List<PurposeEntry>>(){}.getType());
                }
            }
        }
        // A recreated screen takes the visitor record and the capture file path from saved state,
        // so recreation keeps both.
        if (savedInstanceState != null) {
            Visitor v = (Visitor) savedInstanceState.getSerializable("visitor");
            if (v != null)
                visitor = v;
            String filePath = savedInstanceState.getString("photoPath");
            if (filePath != null && !filePath.isEmpty())
                photoFile = new File(filePath);
        }
        // Without a record from the intent or saved state, a positive id loads the visitor from
        // the server. Otherwise a new visitor starts, entered now at the gate from the entryGate
        // preference, with no flats and type 0.
        if (visitor == null) {
            if (visitorId > 0) {
                loadVisitor();
            } else {
                visitor = new Visitor();
                visitor.entryTime = new Date();
                visitor.entryGate = preferences.getInt("entryGate", 0);
                visitor.societyId = societyId;
                visitor.flatIds = new ArrayList<>();
                visitor.type = 0;
                bindVisitor(visitor);
            }
        } else {
            bindVisitor(visitor);
        }
        exitButton.setOnClickListener(view -> onExitClicked(view));
        ((Button)findViewById(R.id.verifyOtp)).setOnClickListener(view -> verifyOtp(view));
        ((TextView)findViewById(R.id.resendCode)).setOnClickListener(view -> resendOtp(view));
        userPicView.setOnClickListener(view -> onPhotoClicked(view));
        changePicView.setOnClickListener(view -> onChangePicClicked(view));
        callBtn.setOnClickListener(view -> onCallClicked(view));
        View.OnClickListener selectListener = view -> onIconClicked(view);
        iconView.setOnClickListener(selectListener);
        purposeView.setOnClickListener(selectListener);
    }

    /**
     * Photo capture is offered in the menu only for records editable as new at the time the menu
     * is created. The menu is kept so updateMenuVisibility can run when a loaded visitor arrives
     * later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_visitor, menu);
        if (!newVisitor)
            menu.findItem(R.id.action_photo).setVisible(false);
        optionsMenu = menu;
        updateMenuVisibility();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The captured temporary file is removed when the screen is finished. A rotation keeps
        // the path through the saved state, and the file with it.
        if (photoFile != null && isFinishing()) {
            photoFile.delete();
            photoFile = null;
        }
        // Stops any alert ringing and drops the pending alert timeout, so dismissAlert does not
        // run after destruction.
        if (alertRingtone != null) {
            alertRingtone.stop();
            alertRingtone = null;
        }
        if (alertTimeout != null) {
            alertHandler.removeCallbacks(alertTimeout);
            alertTimeout = null;
            alertHandler = null;
        }
    }

    /**
     * Volume and power keys silence the alert ringtone, and the event is still passed on, so the
     * keys keep their normal effect.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_POWER) {
            if (alertRingtone != null) {
                alertRingtone.stop();
                alertRingtone = null;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            saveVisitor();
            return true;
        }
        if (id == R.id.action_photo) {
            capturePhoto();
            return true;
        }
        if (id == R.id.action_report) {
            requestReport();
            return true;
        }
        // The add item needs a confirmation before sendParcelOtp runs.
        if (id == R.id.action_add) {
            VisitorActivity activity = this;
            DialogUtils.showMessageDialog(this, getString(R.string.menu_parcel_at_gate), getString(R.string.send_parcel_otp), true, () -> activity.sendParcelOtp());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Code 8 is the storage request from requestReport and proceeds only if a report is still
     * pending. Code 40 is the camera request from capturePhoto and retries the capture. A denial
     * leaves everything unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 8: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingReport) {
                        pendingReport = false;
                        generateReport();
                    }
                }
                break;
            }
            case 40: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    capturePhoto();
                }
                break;
            }
        }
    }

    /**
     * Saves the visitor and the capture file path so onCreate can restore them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (visitor != null)
            outState.putSerializable("visitor", visitor);
        if (photoFile != null)
            outState.putSerializable("photoPath", photoFile.getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    /**
     * View holder kept in each row's tag, so recycled rows skip the findViewById calls.
     */
    private static class VendorItemHolder {
        final TextView titleView;
        final TextView subtitleView;
        final ImageView iconView;
        final View iconFrame;
        final TextView labelView;

        VendorItemHolder(View vw) {
            titleView = vw.findViewById(android.R.id.text1);
            subtitleView = vw.findViewById(android.R.id.text2);
            iconView = vw.findViewById(android.R.id.icon);
            iconFrame = vw.findViewById(android.R.id.icon1);
            labelView = vw.findViewById(R.id.label1);
        }
    }

    /**
     * Each row shows the name and service name and an icon from the visitor type image endpoint,
     * keyed by service and vendor type. Custom entries get a blue title and all others black. The
     * expected label and its frame appear only for items tied to an expected visitor.
     */
    private static class VendorPickerAdapter extends BaseItemAdapter<VendorPickerItem> {
        private final long societyId;
        private final DateFormat dateFormat;
        private final DateFormat timeFormat;

        VendorPickerAdapter(Activity activity, long societyId) {
            super(activity);
            this.societyId = societyId;
            this.dateFormat = new SimpleDateFormat("dd MMM yy", Locale.US);
            this.timeFormat = new SimpleDateFormat("dd MMM yy, h:mm a", Locale.US);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VendorPickerItem item = getItem(position);
            VendorItemHolder holder;
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.visitor_vendor_picker_item, parent, false);
                holder = new VendorItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (VendorItemHolder) convertView.getTag();
            }
            holder.titleView.setText(item.name);
            holder.subtitleView.setText(item.serviceName);
            String url = ApiSession.getInstance().getBaseUrl() + "/rest/visitor/type/image?societyId=" + societyId + "&serviceType=" + item.serviceType + "&vendorType=" + item.vendorType;
            RequestManagers.forActivity(activity).load(url).centerInside().into(holder.iconView);
            if (item.featured) {
                holder.titleView.setTextColor(Color.BLUE);
            } else {
                holder.titleView.setTextColor(Color.BLACK);
            }
            // The label reads Expected Today when the visit falls on the current day. Otherwise it
            // shows the date, with the time added when the expected visit has one.
            if (item.expected != null) {
                holder.labelView.setVisibility(View.VISIBLE);
                holder.iconFrame.setVisibility(View.VISIBLE);
                Date today = new Date();
                if (DateUtils2.isSameDay(today, item.expected.visitingTime)) {
                    holder.labelView.setText("Expected Today");
                } else if (item.expected.withTime) {
                    holder.labelView.setText("Expected On: " + timeFormat.format(item.expected.visitingTime));
                } else {
                    holder.labelView.setText("Expected On: " + dateFormat.format(item.expected.visitingTime));
                }
            } else {
                holder.labelView.setVisibility(View.GONE);
                holder.iconFrame.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * One row of the purpose picker. featured is true only for rows built from the locally stored
     * custom purposes, which is what lets a long press manage them. expected is set only for
     * server purposes tied to an expected visitor.
     */
    static class VendorPickerItem {
        int vendorType, serviceType;
        String name, serviceName;
        boolean featured;
        ExpectedVisitor expected;

        VendorPickerItem(int vendorType, int serviceType, String name, String serviceName, boolean featured) {
            this.vendorType = vendorType;
            this.serviceType = serviceType;
            this.name = name;
            this.serviceName = serviceName;
            this.featured = featured;
        }
    }

    /**
     * Lists server purposes, the locally stored custom purposes and a final Other Visitor row. The
     * host activity receives picks through onVisitorSelected and a close through onDone.
     */
    public static class VendorPickerFragment extends BaseFragment {
        private StatusCallback host;
        private long societyId, flatId;
        private VendorPickerAdapter adapter;

        private void onCloseClicked(View view) {
            host.onDone();
        }

        /**
         * The disclaimer footer sits at position getCount(), after every item, so clicks at or
         * past that position are ignored.
         */
        private void onItemPicked(AdapterView parent, View vw, int position, long id) {
            if (position >= adapter.getCount())
                return;
            VendorPickerItem item = adapter.getItem(position);
            host.onVisitorSelected(item);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_visitor_vendor_picker, container, false);
            host = (StatusCallback) getActivity();
            // Without an attached activity the bare layout is returned and nothing is wired.
            if (host == null) return view;
            Bundle args = getArguments();
            if (args != null) {
                societyId = args.getLong("societyId", 0);
                flatId = args.getLong("flatId", 0);
            }
            VendorPickerFragment fragment = this;
            view.findViewById(R.id.close).setOnClickListener(v -> fragment.onCloseClicked(v));
            ListView listView = view.findViewById(android.R.id.list);
            adapter = new VendorPickerAdapter(getActivity(), societyId);
            loadPurposes();
            listView.setAdapter(adapter);
            View footerView = getActivity().getLayoutInflater().inflate(R.layout.simple_list_item_black_1, listView, false);
            TextView label = footerView.findViewById(android.R.id.text1);
            label.setText("Disclaimer: Brand Icons and Name used here are intellectual property of brand owner. We do not own or claim any of these brand icons or names.");
            listView.addFooterView(footerView);
            listView.setOnItemClickListener((parent, v, position, id) -> fragment.onItemPicked(parent, v, position, id));
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                // Finds the custom purpose with the item's name, ignoring case, and sets its
                // visitorType from the chosen option index. It then saves the whole list and
                // reloads the picker. Indices follow the order of the labels offered in
                // showEntryOptions, and an index outside 0 to 7 keeps the type but still saves.
                private void changeEntryType(VendorPickerItem item, DialogInterface dialogInterface, int option) {
                    PurposeEntry en = null;
                    for (PurposeEntry entry : visitPurposes) {
                        if (entry.name.equalsIgnoreCase(item.name)) {
                            en = entry;
                            break;
                        }
                    }
                    if (en != null) {
                        switch (option) {
                            case 0:
                                en.visitorType = 8;
                                break;
                            case 1:
                                en.visitorType = 7;
                                break;
                            case 2:
                                en.visitorType = 3;
                                break;
                            case 3:
                                en.visitorType = 9;
                                break;
                            case 4:
                                en.visitorType = 10;
                                break;
                            case 5:
                                en.visitorType = 4;
                                break;
                            case 6:
                                en.visitorType = 13;
                                break;
                            case 7:
                                en.visitorType = 12;
                                break;
                        }
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("visiPurposeNew", new GsonBuilder().create().toJson(visitPurposes));
                        editor.apply();
                        loadPurposes();
                    }
                }

                // Removes the first custom purpose whose name matches ignoring case, then saves
                // and reloads; with no match nothing changes.
                private void deleteEntry(VendorPickerItem item) {
                    int index = -1;
                    int i;
                    for (i = 0; i < visitPurposes.size(); i++) {
                        PurposeEntry entry = visitPurposes.get(i);
                        if (entry.name.equalsIgnoreCase(item.name)) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        visitPurposes.remove(index);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("visiPurposeNew", new GsonBuilder().create().toJson(visitPurposes));
                        editor.apply();
                        loadPurposes();
                    }
                }

                // The first choice opens the type list, and any other opens a delete confirmation;
                // the manage dialog closes either way.
                private void showEntryOptions(Context context, VendorPickerItem item, DialogInterface dialogInterface, int which) {
                    if (which == 0) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        String[] items = {"Food Delivery", "Cab or Taxi", "Courier", "Grocery", "Repairman", "Water Tanker", "Gas Supplier", "Internet Provider"};
                        dialog.setTitle("Change Entry Type");
                        dialog.setItems(items, (i, option) -> changeEntryType(item, i, option));
                        dialog.show();
                    } else {
                        DialogUtils.showMessageDialog(context, "Delete Entry", "Do you want to remove '" + item.name + "' from the list?", true, () -> deleteEntry(item));
                    }
                    dialogInterface.dismiss();
                }

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= adapter.getCount())
                        return false;
                    Context context = getContext();
                    if (context == null)
                        context = getActivity();
                    if (context == null)
                        return false;
                    // Long-press positions at or past getCount() are rejected above, so the footer
                    // is never treated as an item.
                    final VendorPickerItem item = adapter.getItem(position);
                    // Only custom entries (featured) can be managed, and their long press is
                    // consumed. Returning false lets the normal click handling continue.
                    if (item.featured) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
                        String[] items = {"Change Entry Type", "Delete Item '" + item.name + "'"};
                        dialog.setTitle("Manage Custom Entry");
                        final Context dialogContext = context;
                        dialog.setItems(items, (dialogInterface, which) -> showEntryOptions(dialogContext, item, dialogInterface, which));
                        dialog.show();
                        return true;
                    }
                    return false;
                }
            });
            return view;
        }

        /**
         * openVendorPicker passes flatId 0 whenever the visitor does not have exactly one flat.
         */
        public static VendorPickerFragment newInstance(long societyId, long flatId) {
            VendorPickerFragment fragment = new VendorPickerFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            args.putLong("flatId", flatId);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Builds the list in a fixed order. Server purposes for the society and flat come first.
         * The custom purposes follow as featured rows with vendorType 0 and their stored type.
         * Last comes the Other Visitor row with serviceType -1, which onVisitorSelected turns into
         * a free-text prompt. Each reload replaces the adapter's items.
         */
        private void loadPurposes() {
            VisitorService service = getClientHolder().loadingDialog.createService(VisitorService.class);
            Call<List<VisitorPurpose>> call = service.getVisitorPurposes(societyId, flatId);
            new ApiCallback<List<VisitorPurpose>>(call, getClientHolder(), null) {
                @Override
                public void onError(int messageCode, String message) {
                    host.showMessage(message);
                }

                @Override
                public void onSuccess(List<VisitorPurpose> result) {
                    List<VendorPickerItem> list = new ArrayList<>();
                    for (VisitorPurpose purpose : result) {
                        VendorPickerItem item = new VendorPickerItem(purpose.vendorType, purpose.serviceType, purpose.name, purpose.serviceName, false);
                        item.expected = purpose.expected;
                        list.add(item);
                    }
                    if (visitPurposes != null) {
                        for (PurposeEntry en : visitPurposes) {
                            VendorPickerItem item = new VendorPickerItem(0, en.visitorType, en.name, "", true);
                            list.add(item);
                        }
                    }
                    VendorPickerItem item = new VendorPickerItem(0, -1, "Other Visitor", "Any other type of visitor", false);
                    list.add(item);
                    adapter.setSourceItems(list);
                    adapter.notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Custom purpose stored with Gson in the visiPurposeNew preference. name is matched ignoring
     * case, and visitorType becomes the serviceType of its picker row.
     */
    static class PurposeEntry implements Serializable {
        public String name;
        public int visitorType;
    }
}
