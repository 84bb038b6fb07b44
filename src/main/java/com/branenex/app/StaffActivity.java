/*
 * Edits one society staff member: a blank record when the staffId extra is 0 or less, otherwise
 * one fetched from the server and rendered by showStaffDetails. Inline edits change the staff
 * object and call submitForm(false), which only redisplays until the record has an id and saves
 * after that. A save is a chain of callbacks: optional fingerprint uploads to a file cache, create
 * or update of the staff, the picked photo, the picked id proof, then a local broadcast and either
 * finish or redisplay. Fingerprints are captured on worker threads, and linked flats are edited in
 * a hosted FlatPickerFragment.
 */
package com.branenex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.branenex.model.Apartment;
import com.branenex.model.ApartmentStaff;
import com.branenex.model.FileInfo;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyStaff;
import com.branenex.model.TicketCategory;
import com.nex3z.flowlayout.FlowLayout;

import app.callback.ApartmentStaffUpdateTask;
import app.callback.FileUpdateTask;
import app.callback.ProfilePictureUploadTask;
import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.DateUtils2;
import app.api.DocumentOpener;
import app.api.FileCacheService;
import app.api.PendingUpload;
import app.api.FilePicker;
import app.api.BillDataProvider;
import app.api.StaffApi;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fingerprint.FingerprintData;
import fingerprint.FingerprintListener;
import fingerprint.FingerprintScanner;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import retrofit2.Call;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StaffActivity extends BaseActivity implements FingerprintListener, View.OnClickListener, TicketCategoryPickerFragment.CategorySelectListener, FlatPickerFragment.FlatPickerHost {

    private EditText nameView;
    private MobileNumberControl mobileControl;
    private TextView staffIdView;
    private TextView roleView;
    private TextView addressView;
    private ImageView photoView;
    private TextView genderView;
    private TextView otherContactView;
    private ImageView fingerprintOneView;
    private ImageView fingerprintTwoView;
    private Button selectIdProofButton;
    private Button scanFingerprintButton;
    private Button viewIdProofButton;
    /**
     * Working copy that every control edits and showStaffDetails renders; the fetch, save and
     * approval replies replace it wholesale.
     */
    private SocietyStaff staff;
    /**
     * Starts as the staffId extra and is set to the saved id after each save; loadApartments does
     * nothing while it is 0 or less, so a new staff shows no flats until its first save.
     */
    private long staffIdExtra;
    private long societyId;
    private FingerprintScanner fingerprintScanner;
    /**
     * Cropped photo chosen on this screen and not yet uploaded; uploadPhoto sends it after the
     * staff save, and null means no new photo.
     */
    private Uri photoUri;
    private View removePhotoView;
    /**
     * First captured finger, package-private so the upload callbacks can read it; when it is
     * non-null, submitForm uploads fingerprints before saving the staff.
     */
    FingerprintData fingerprintOneData;
    private View expandedView;
    private ImageView expandedPhotoView;
    private int animDuration;
    /**
     * Capture attempts for the current finger; captureFingerprint gives up past 3, and the count
     * is reset when a scan starts and after the first finger succeeds.
     */
    private int fingerprintAttempts;
    /**
     * True from the start of the zoom-in until the zoom-out ends or is cancelled; onBackPressed
     * uses it to collapse the photo before anything else.
     */
    private boolean expanded;
    /**
     * Running zoom animation, if any; it is cleared on end or cancel and cancelled before a new
     * zoom starts, so two animators never drive expandedView at once.
     */
    private Animator expandAnimator;
    /**
     * Id proof picked from storage and not yet uploaded; when several files are picked, the last
     * one is kept.
     */
    private PendingUpload idProofFile;
    /**
     * Set when the id-proof download is waiting on the storage permission; cleared and acted on in
     * onRequestPermissionsResult.
     */
    private boolean pendingIdProofPermission;
    private TextView worksAtView;
    private TextView visibilityView;
    private FlowLayout categoryLayout;
    private FrameLayout fragmentHost;
    private BaseFragment currentFragment;
    /**
     * Ids of the flats the staff works at, refilled by loadApartments; the same set is the flat
     * picker's preselection and the baseline for change detection in onSelectionDone.
     */
    private final Set<Long> apartmentIds = new HashSet<>();
    private View approvalFormView;
    private Menu optionsMenu;
    /**
     * Copied from the intent into every update broadcast.
     */
    private boolean staffPicker;
    /**
     * Set when the attendance report is waiting on the storage permission.
     */
    private boolean pendingReportPermission;
    private TextView photoErrorView;
    /**
     * Second captured finger, or null when only one finger was captured; FingerprintTwoUpload
     * checks it to decide whether a second upload happens.
     */
    FingerprintData fingerprintTwoData;
    private SwitchCompat autoTicketSwitch;
    /**
     * Package-private so the upload callbacks can show their errors on this screen.
     */
    ErrorHandler errorHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staff);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // societyId and staffIdExtra default to 0 when the extras are missing.
        societyId = intent.getLongExtra("societyId", 0);
        staffIdExtra = intent.getLongExtra("staffId", 0);
        boolean mgmtOnly = intent.getBooleanExtra("mgmtOnly", false);
        boolean addBasic = intent.getBooleanExtra("addBasic", false);
        staffPicker = intent.getBooleanExtra("staffPicker", false);
        fragmentHost = findViewById(R.id.fragmentHost);
        nameView = findViewById(R.id.name);
        mobileControl = findViewById(R.id.mobileNo);
        staffIdView = findViewById(R.id.staffId);
        roleView = findViewById(R.id.role);
        addressView = findViewById(R.id.address);
        photoView = findViewById(R.id.userPic);
        genderView = findViewById(R.id.gender);
        otherContactView = findViewById(R.id.otherContact);
        fingerprintOneView = findViewById(android.R.id.icon);
        fingerprintTwoView = findViewById(android.R.id.icon1);
        selectIdProofButton = findViewById(R.id.selectIdProof);
        viewIdProofButton = findViewById(R.id.viewIdProof);
        expandedView = findViewById(R.id.expandedView);
        expandedPhotoView = findViewById(R.id.expandedPic);
        View changePhotoButton = findViewById(R.id.changePic);
        scanFingerprintButton = findViewById(R.id.scanFingerprint);
        removePhotoView = findViewById(R.id.removeImage);
        worksAtView = findViewById(R.id.worksAt);
        visibilityView = findViewById(R.id.switch1);
        categoryLayout = findViewById(R.id.category);
        approvalFormView = findViewById(R.id.approvalForm);
        photoErrorView = findViewById(android.R.id.empty);
        autoTicketSwitch = findViewById(R.id.switch2);
        View ticketCategoryButton = findViewById(android.R.id.button1);
        errorHandler = new ErrorHandler(this);

        // addBasic gives a reduced form: fingerprints, visibility, ticket categories and flats are
        // hidden, and the ticket-category button gets no listener.
        if (addBasic) {
            scanFingerprintButton.setVisibility(View.GONE);
            visibilityView.setVisibility(View.GONE);
            categoryLayout.setVisibility(View.GONE);
            worksAtView.setVisibility(View.GONE);
            ticketCategoryButton.setVisibility(View.GONE);
            findViewById(R.id.ticketsLabel).setVisibility(View.GONE);
            findViewById(R.id.label2).setVisibility(View.GONE);
            findViewById(R.id.visibility).setVisibility(View.GONE);
        } else {
            ticketCategoryButton.setOnClickListener(this);
        }

        otherContactView.setOnClickListener(this);
        addressView.setOnClickListener(this);
        roleView.setOnClickListener(this);
        genderView.setOnClickListener(this);
        visibilityView.setOnClickListener(this);

        fingerprintScanner = new FingerprintScanner(this);
        fingerprintScanner.setListener(this);

        // Same extra as staffIdExtra; a value of 0 or less creates a blank staff instead of
        // fetching one.
        long existingStaffId = intent.getLongExtra("staffId", 0);
        if (existingStaffId <= 0) {
            // Text fields start as empty strings and categories as an empty list, which
            // clearTicketCategories and removeTicketCategory use without a null check. A new staff
            // gets the mgmtOnly extra and auto-ticket on. Views that need a saved record are
            // hidden.
            staff = new SocietyStaff();
            staff.mobile = "";
            staff.role = "";
            staff.address = "";
            staff.name = "";
            staff.mgmtOnly = mgmtOnly;
            staff.categories = new ArrayList<>();
            staff.autoTicket = true;
            findViewById(R.id.staffIdBox).setVisibility(View.GONE);
            findViewById(R.id.label2).setVisibility(View.GONE);
            staffIdView.setVisibility(View.GONE);
            approvalFormView.setVisibility(View.GONE);
            photoErrorView.setVisibility(View.GONE);
            worksAtView.setVisibility(View.GONE);
            // The blank record is rendered at once; for an existing staff, rendering waits for the
            // fetch reply below, and staff stays null until then.
            showStaffDetails();
        } else {
            setTitle("Update Staff");
            StaffApi api = initState().retrofit.create(StaffApi.class);
            Call<SocietyStaff> call = api.getStaffMember(societyId, existingStaffId);
            new ApiCallback<SocietyStaff>(call, initState(), this) {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    errorHandler.showError(errorMessage);
                }

                @Override
                public void onSuccess(SocietyStaff response) {
                    // The fetched record replaces staff and fills the form, the menu and the flat
                    // list.
                    staff = response;
                    showStaffDetails();
                }
            };
        }
        selectIdProofButton.setOnClickListener(this);
        viewIdProofButton.setOnClickListener(this);
        scanFingerprintButton.setOnClickListener(this);
        // Standard short animation time, used for both zoom directions of the photo.
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        photoView.setOnClickListener(this);
        changePhotoButton.setOnClickListener(this);
        removePhotoView.setOnClickListener(this);

        // showStaffDetails calls setChecked with staff.autoTicket, so the listener then sees no
        // difference and does not submit again; only a real toggle saves.
        autoTicketSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (staff.autoTicket != isChecked) {
                    staff.autoTicket = isChecked;
                    submitForm(false);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_society_staff, menu);
        // Kept so updateMenuItems can reveal the staff-only actions, whichever of menu creation
        // and staff loading finishes first.
        optionsMenu = menu;
        updateMenuItems();
        return true;
    }

    @Override
    protected void onDestroy() {
        // The scanner is released only here; onStop merely stops it.
        if (fingerprintScanner != null) {
            fingerprintScanner.release();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // The menu Save is the only path that validates and then finishes the screen once the
            // whole save chain completes.
            submitForm(true);
            return true;
        }

        if (id == R.id.action_report) {
            checkReportPermission();
            return true;
        }

        if (id == R.id.action_download) {
            checkDownloadPermission();
            return true;
        }

        if (id == R.id.action_add_folder) {
            showApartmentPicker();
            return true;
        }

        if (id == R.id.action_delete) {
            // Delete asks for confirmation first; on success the update broadcast carries the
            // deleted staff object and the screen closes.
            DialogUtils.showMessageDialog(this, "Delete Staff", "Deleting staff will also unlink it from all the flats(if any) in which staff is working.\n\nAre you sure?", true, new DialogUtils.MessageListener() {
                @Override
                public void onAcknowledged() {
                    String url = "rest/societies/" + societyId + "/staff/" + staff.id;
                    new ApiTask(url, initState(), StaffActivity.this) {
                        @Override
                        protected void onError(int errorCode, String errorMessage) {
                            errorHandler.showError(errorMessage);
                        }

                        @Override
                        protected void onSuccess() {
                            Toast.makeText(StaffActivity.this, "Staff Deleted", Toast.LENGTH_SHORT).show();
                            broadcastStaffUpdate();
                            finish();
                        }
                    };
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 8 is shared by the id-proof, report and job-sheet downloads, so the pending
        // flags say which one to resume. A grant value of 0 is PERMISSION_GRANTED, and only the
        // first result is checked. On denial no flag is cleared.
        if (requestCode == 8 && grantResults.length > 0 && grantResults[0] == 0) {
            if (pendingIdProofPermission) {
                pendingIdProofPermission = false;
                downloadIdProof();
            }
            // The id-proof check above is independent, but report and job sheet exclude each
            // other: a pending report wins, and the job-sheet flag stays set for a later grant.
            if (pendingReportPermission) {
                pendingReportPermission = false;
                exportAttendanceReport();
            } else if (pendingDownloadPermission) {
                pendingDownloadPermission = false;
                downloadJobSheet();
            }
        }
    }

    @Override
    protected void onStop() {
        // The scanner is created in onCreate, so it is non-null here; any capture in progress is
        // stopped when the screen leaves view.
        fingerprintScanner.stop();
        super.onStop();
    }

    private void initFingerprintScanner() {
        // A non-zero result is an error code, shown with the scanner's message. On success both
        // earlier captures are dropped, so a new scan replaces both fingers.
        int error = fingerprintScanner.initialize();
        if (error != 0) {
            Toast.makeText(this, "Failed to initialize fingerprint scanner. " +
                    fingerprintScanner.getErrorMessage(error) + " Code: " + error, Toast.LENGTH_SHORT).show();
        } else {

            fingerprintOneData = null;
            fingerprintTwoData = null;
            fingerprintAttempts = 0;
            captureFingerprint();
        }
    }

    /**
     * Set when the job-sheet download is waiting on the storage permission.
     */
    private boolean pendingDownloadPermission;

    /**
     * Flow: pick a date range, then a report format, then download the file under a name built
     * from the staff id and the chosen extension.
     */
    private void exportAttendanceReport() {
        errorHandler.dismissSnackbar();
        DialogUtils.DateRangeListener listener = new DialogUtils.DateRangeListener() {
            private void runExport(Date startDate, Date endDate, String reportType, String extension, boolean unused) {
                String fileName = "staff_attendance_" + staff.id + extension;
                // Dates are sent as epoch milliseconds from Date.getTime(); the format dialog
                // supplies both the type parameter and the file extension.
                String url = "/rest/staff/" + staff.id + "/attendance/report?startDate=" + startDate.getTime() + "&endDate=" + endDate.getTime() + "&type=" + reportType;
                DialogUtils.downloadFile(StaffActivity.this, initState(), errorHandler, url, fileName, "Staff Attendance Report");
            }

            @Override
            public void onRangeCleared() {
            }

            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                DialogUtils.showReportTypeDialog(StaffActivity.this, "Select Report Format", null, false, (type, extension, flag) -> runExport(startDate, endDate, type, extension, flag));
            }
        };
        // The range dialog opens on the current calendar month, as computed by DateUtils2.
        Date begin = DateUtils2.startOfMonth(new Date());
        Date end = DateUtils2.endOfMonth(new Date());
        DialogUtils.showClearableDateRangeDialog(this, begin, end, false, listener);
    }

    private void downloadIdProof() {
        // The saved file name is the staff name plus _id_proof, with no extension added here.
        String downloadUrl = "/rest/staff/" + staff.id + "/id-proof?societyId=" + societyId;
        DialogUtils.downloadFile(this, initState(), errorHandler, downloadUrl, staff.name + "_id_proof", staff.name + " id proof");
    }

    private void downloadJobSheet() {
        String fileName = "JobSheet_" + staff.id + ".pdf";
        // Uses the society id stored on the staff record, not the societyId extra.
        String url = "/rest/societies/" + staff.societyId + "/helpdesk/job-sheet?handlerId=" + staff.id + "&handlerType=2";
        DialogUtils.downloadFile(this, initState(), errorHandler, url, fileName, "Staff Job Sheet");
    }

    /**
     * Second stage of a save: create when the record has no id yet, stamping it with this screen's
     * society, otherwise update. fingerPrintId is the file cache id holding the new prints, or 0
     * when none were captured.
     */
    final void saveStaff(long fingerPrintId, boolean finishAfterUpload) {
        StaffApi api = initState().retrofit.create(StaffApi.class);
        Call<SocietyStaff> call;
        if (staff.id <= 0) {
            staff.societyId = societyId;
            call = api.createStaff(staff.societyId, fingerPrintId, staff);
        } else {
            call = api.updateStaff(societyId, fingerPrintId, staff);
        }
        new ApiCallback<SocietyStaff>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                errorHandler.showError(errorMessage);
            }

            @Override
            public void onSuccess(SocietyStaff response) {
                // The reply replaces staff and its id becomes staffIdExtra, so loadApartments
                // works from now on; the photo and id-proof uploads then run against the saved id.
                staff = response;
                staffIdExtra = staff.id;
                uploadPhoto(finishAfterUpload);
            }
        };
    }

    private void checkReportPermission() {
        // A value of 0 is PERMISSION_GRANTED; otherwise the flag records that the report must
        // start once onRequestPermissionsResult sees the grant.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            pendingReportPermission = true;
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 8);
        } else {
            exportAttendanceReport();
        }
    }

    private void checkDownloadPermission() {
        // Same pattern as the report check, resuming the job-sheet download after the grant.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            pendingDownloadPermission = true;
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 8);
        } else {
            downloadJobSheet();
        }
    }

    private void setApproval(boolean approve, String reason) {
        StaffApi api = initState().retrofit.create(StaffApi.class);
        // Approve sends an empty reason; reject sends the text typed in the reason dialog.
        Call<SocietyStaff> call = api.approveStaffIdentification(societyId, staff.id, approve, reason);
        new ApiCallback<SocietyStaff>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                errorHandler.showError(errorMessage);
            }

            @Override
            public void onSuccess(SocietyStaff response) {
                // The reply replaces staff, and the approval form is hidden for either outcome.
                Toast.makeText(StaffActivity.this, (response.idApproved ? "Approved" : "Rejected"), Toast.LENGTH_SHORT).show();
                staff = response;
                approvalFormView.setVisibility(View.GONE);
                broadcastStaffUpdate();
            }
        };
    }

    private void hideFragmentView() {
        fragmentHost.setVisibility(View.GONE);
    }

    private void hideFragmentOnUi() {
        getActivity().runOnUiThread(this::hideFragmentView);
    }

    private void postHideFragment() {
        // Runs 300 ms after the removal commits, so fragmentHost is hidden only after the close
        // transition has had time to play; the hide itself is posted to the UI thread.
        new Handler().postDelayed(this::hideFragmentOnUi, 300);
    }

    /**
     * Type 2 with an empty list: the next showStaffDetails finds no categories, resets the type to
     * 0 and shows None. v is the delete button of the All Ticket Types tag.
     */
    private void clearTicketCategories(View v) {
        staff.ticketCategory = 2;
        staff.categories.clear();
        submitForm(false);
    }

    private void removeTicketCategory(View v) {
        // The tag is the TicketCategory attached in showStaffDetails. Matching is by id, so an
        // equal category from a newer server reply still matches; nothing is saved when no entry
        // matches.
        TicketCategory category = (TicketCategory) v.getTag();
        int categoryPosition = -1;
        int position = 0;
        for (TicketCategory ticketCategory : staff.categories) {
            if (ticketCategory.id == category.id) {
                categoryPosition = position;
                break;
            }
            position++;
        }
        // If the last category is removed, showStaffDetails later shows None, because type 2 with
        // an empty list falls back to 0.
        if (categoryPosition >= 0) {
            staff.categories.remove(categoryPosition);
            submitForm(false);
        }
    }

    private void setAllTicketTypes() {
        // Type 1 means all ticket types; staff.categories is left as it is, and only type 1 is
        // displayed.
        staff.ticketCategory = 1;
        submitForm(false);
    }

    private void onGenderSelected(DialogInterface dialogInterface, int position) {
        int oldGender = staff.gender;
        // Positions 1 and 2 map to the same codes and any other position maps to 0, matching the
        // genderList indexes used in showStaffDetails; a save happens only on a change.
        switch (position) {
            default:
                staff.gender = 0;
                break;
            case 1:
                staff.gender = 1;
                break;
            case 2:
                staff.gender = 2;
                break;
        }

        if (staff.gender != oldGender) {
            submitForm(false);
        }
    }

    private void onVisibilitySelected(DialogInterface dialogInterface, int position) {
        // Position 0 is the Management Only entry of the list built in onClick. The label is set
        // here because, for a saved staff, submitForm(false) redisplays only after the whole save
        // completes.
        boolean mgmtOnly = (position == 0);
        if (mgmtOnly != staff.mgmtOnly) {
            visibilityView.setText(mgmtOnly ? R.string.management_only : R.string.all_society_members);
            staff.mgmtOnly = mgmtOnly;
            submitForm(false);
        }
    }

    private void showStaffDetails() {
        nameView.setText(staff.name);
        staffIdView.setText(staff.empId);
        // A null or blank role, address or alternate contact shows Not Specified instead of an
        // empty line.
        if (staff.role != null && !staff.role.isEmpty()) {
            roleView.setText(staff.role);
        } else {
            roleView.setText(R.string.not_specified);
        }
        if (staff.address != null && !staff.address.isEmpty()) {
            addressView.setText(staff.address);
        } else {
            addressView.setText(R.string.not_specified);
        }
        mobileControl.setCountryAndNumber(staff.dialCode, staff.mobile);
        // genderList must have at least three entries: codes 1 and 2 pick entries 1 and 2, and any
        // other code picks entry 0.
        String[] genders = getResources().getStringArray(R.array.genderList);
        switch (staff.gender) {
            case 1:
                genderView.setText(genders[1]);
                break;
            case 2:
                genderView.setText(genders[2]);
                break;
            default:
                genderView.setText(genders[0]);
        }
        if (staff.otherContact != null && !staff.otherContact.isEmpty()) {
            otherContactView.setText(staff.otherContact);
        } else {
            otherContactView.setText(R.string.not_specified);
        }
        // After a save, this is also where the staff-only menu items and the flat list appear.
        updateMenuItems();
        loadApartments();
        worksAtView.setOnClickListener(this);
        // The approval form appears only for an uploaded id proof that is not yet approved; its
        // view, reject and approve buttons get listeners here.
        if (staff.idProof > 0 && !staff.idApproved) {
            approvalFormView.setVisibility(View.VISIBLE);
            findViewById(R.id.nbmButton2).setOnClickListener(this);
            findViewById(R.id.reject).setOnClickListener(this);
            findViewById(R.id.approve).setOnClickListener(this);
        } else {
            approvalFormView.setVisibility(View.GONE);
        }
        // A photo id above 0 means the server holds a photo, loaded from a URL built only from the
        // staff id.
        if (staff.photo > 0) {
            ApiSession apiSession = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl());
            String url = apiSession.getBaseUrl() + "/rest/staff/" + staff.id + "/image";
            // A replaced photo keeps the same URL, and this load skips the memory cache.
            RequestManagers.forFragmentActivity(this).load(url).diskCacheStrategy(DiskCacheStrategy.DATA).fitCenter().skipMemoryCache(true).into(photoView);
            removePhotoView.setVisibility(View.VISIBLE);
            // The bad-photo warning shows only for a stored photo, with the server's error text
            // appended when there is one.
            if (staff.badPhoto) {
                String message;
                if (staff.badPhotoError != null && !staff.badPhotoError.isEmpty()) {
                    message = "Quality of provided staff photo is not good. Face Recognition will not work for this staff. Error: " + staff.badPhotoError;
                } else {
                    message = "Quality of provided staff photo is not good. Face Recognition will not work for this staff.";
                }
                photoErrorView.setText(message);
                photoErrorView.setVisibility(View.VISIBLE);
            } else {
                photoErrorView.setVisibility(View.GONE);
            }
        } else {
            photoErrorView.setVisibility(View.GONE);
        }

        visibilityView.setText(staff.mgmtOnly ? R.string.management_only : R.string.all_society_members);
        // These labels only move towards the saved state; nothing here resets them when there is
        // no id proof or fingerprint.
        if (staff.idProof > 0) {
            selectIdProofButton.setText("Update Id Proof");
            viewIdProofButton.setVisibility(View.VISIBLE);
        }
        if (staff.fingerPrint1 > 0) {
            scanFingerprintButton.setText("Update Fingerprints");
        }
        LayoutInflater inflater = getLayoutInflater();

        // keep only the last child (the add button) before rebuilding the tags
        int childCount = categoryLayout.getChildCount();
        while (childCount > 1) {
            categoryLayout.removeViewAt(0);
            childCount--;
        }
        // Syncing the switch does not resubmit, because of the equality check in its listener.
        autoTicketSwitch.setChecked(staff.autoTicket);
        // ticketCategory: 1 = all ticket types, 2 = selected categories, otherwise none
        switch (staff.ticketCategory) {
            // All types: one tag whose delete button clears the selection through
            // clearTicketCategories.
            case 1: {
                View view = inflater.inflate(R.layout.inline_item_with_delete, categoryLayout, false);
                TextView categoryName = view.findViewById(R.id.tagValue);
                View deleteButton = view.findViewById(R.id.removeTag);
                categoryName.setText(R.string.all_ticket_types);
                categoryLayout.addView(view, 0);
                deleteButton.setOnClickListener(this::clearTicketCategories);
                autoTicketSwitch.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                List<TicketCategory> ticketCategories = staff.categories;
                // Tags are inserted at increasing indexes, so they keep list order ahead of the
                // add button; each delete button carries its category as its tag.
                if (ticketCategories != null && !ticketCategories.isEmpty()) {
                    int index = 0;
                    for (TicketCategory category : staff.categories) {
                        View view = inflater.inflate(R.layout.inline_item_with_delete, categoryLayout, false);
                        TextView categoryName = view.findViewById(R.id.tagValue);
                        View deleteButton = view.findViewById(R.id.removeTag);
                        categoryName.setText(category.name);
                        deleteButton.setTag(category);
                        deleteButton.setOnClickListener(this::removeTicketCategory);
                        categoryLayout.addView(view, index);
                        ++index;
                    }
                    autoTicketSwitch.setVisibility(View.VISIBLE);
                    break;
                } else {
                    // Without a break, an empty selection becomes type 0 and falls through to the
                    // None tag below.
                    staff.ticketCategory = 0;
                }
            }
            // None, or any unknown type: the tag has no delete button and the auto-ticket switch
            // is hidden.
            default: {
                View view = inflater.inflate(R.layout.inline_item_with_delete, categoryLayout, false);
                TextView categoryName = view.findViewById(R.id.tagValue);
                View deleteButton = view.findViewById(R.id.removeTag);
                categoryName.setText(R.string.none);
                deleteButton.setVisibility(View.GONE);
                categoryLayout.addView(view, 0);
                autoTicketSwitch.setVisibility(View.GONE);
                break;
            }
        }
    }

    private void showApartmentPicker() {
        fragmentHost.setVisibility(View.VISIBLE);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Recording the fragment in currentFragment makes submitForm and onBackPressed treat the
        // picker as open.
        t.replace(R.id.fragmentHost, currentFragment = FlatPickerFragment.newInstance(societyId, true, 0)).commit();
    }

    private void broadcastStaffUpdate() {
        // Other screens get the current staff object through a local broadcast, with code 27 and
        // the staffPicker flag as extras.
        Intent intent = new Intent("action");
        intent.putExtra("code", 27);
        intent.putExtra("staff", staff);
        intent.putExtra("staffPicker", staffPicker);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCategorySelected(TicketCategory category) {
        // An id above 0 is a specific category; any other id stands for all ticket types.
        if (category.id > 0) {
            if (staff.categories == null) {
                staff.categories = new ArrayList<>();
            }
            staff.ticketCategory = 2;
            // A category already in the list causes no save, although the type has already been
            // switched to 2 in memory.
            boolean found = false;

            for (TicketCategory ticketCategory : staff.categories) {
                if (ticketCategory.id == category.id) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                staff.categories.add(category);
                submitForm(false);
            }
        } else {
            // Switching from a non-empty list of specific categories to all types asks for
            // confirmation; setAllTicketTypes runs only when the dialog is acknowledged.
            if (staff.ticketCategory == 2 && staff.categories != null && !staff.categories.isEmpty()) {
                DialogUtils.showMessageDialog(this, getString(R.string.are_you_sure),
                        "", true, this::setAllTicketTypes);
            } else {
                staff.ticketCategory = 1;
                submitForm(false);
            }
        }
    }

    private void loadApartments() {
        // An unsaved staff has no flats to load.
        if (staffIdExtra <= 0) {
            return;
        }
        StaffApi api = initState().retrofit.create(StaffApi.class);
        Call<List<Apartment>> call = api.getStaffFlats(staff.societyId, staff.id);
        new ApiCallback<List<Apartment>>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                errorHandler.showError(errorMessage);
            }

            @Override
            public void onSuccess(List<Apartment> response) {
                // The set is cleared before it is refilled, so flats removed on the server drop
                // out. The label joins short names with commas, for example A1, B2.
                apartmentIds.clear();
                if (!response.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (Apartment apartment : response) {
                        apartmentIds.add(apartment.id);
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        builder.append(apartment.shortName);
                    }
                    worksAtView.setText(builder.toString());
                } else {
                    worksAtView.setText("Not Working for any Flat");
                }
            }
        };
    }

    @Override
    public void onSelectionDone(Collection<Apartment> apartments, int flags) {
        // Every selected flat becomes a link row, so the whole selection is sent, not only what
        // changed.
        List<ApartmentStaff> tiedApartments = new ArrayList<>();
        boolean modified = false;
        for (Apartment apartment : apartments) {
            ApartmentStaff apartmentStaff = new ApartmentStaff();
            apartmentStaff.apartmentId = apartment.id;
            apartmentStaff.staffId = staff.id;
            tiedApartments.add(apartmentStaff);
            if (!apartmentIds.contains(apartment.id)) modified = true;
        }
        // A change is a new id or a different size. For example, current {1,2} and selection {1}
        // have no new id, but the sizes 2 and 1 differ, so the update is sent. The picker is
        // dismissed either way.
        if (modified || apartmentIds.size() != apartments.size()) {
            new ApartmentStaffUpdateTask(getSessionId(), staff.id, tiedApartments, this, new TaskCallback<ResourceState>() {
                @Override
                protected void onSuccess(ResourceState response) {
                    // Reloading refreshes apartmentIds and the Works At label from the server.
                    loadApartments();
                    Toast.makeText(StaffActivity.this, "Flats updated successfully", Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onWarn(int code, String message) {
                    errorHandler.showError(message);
                }
            }).execute();
        }
        dismissFragment();
    }

    @Override
    public Set<Long> getSelectedIds() {
        return apartmentIds;
    }

    private void updateMenuItems() {
        // Items are only ever shown, never hidden, and only once both the menu and a saved staff
        // exist.
        if (staff != null && optionsMenu != null && staff.id > 0) {
            optionsMenu.findItem(R.id.action_report).setVisible(true);
            optionsMenu.findItem(R.id.action_download).setVisible(true);
            optionsMenu.findItem(R.id.action_add_folder).setVisible(true);
            optionsMenu.findItem(R.id.action_delete).setVisible(true);
        }
    }

    private void openFileExplorer() {
        // Without read access, only the permission request happens; the picker opens on a later
        // tap once access is granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 7);
        } else {
            try {
                // onDeferredActivityResult reads the picked files in its request-code-9 branch
                // through FilePicker.getUrisFromIntent.
                FilePicker.startFilePicker(this, false);
            } catch (ActivityNotFoundException e) {
                errorHandler.showError("No file explorer found");
            }
        }
    }

    private void captureFingerprint() {
        // The counter goes up before the check, so calls 1 to 3 capture and the fourth and later
        // calls return; each accepted call captures on its own worker thread.
        fingerprintAttempts++;
        if (fingerprintAttempts > 3) {
            return;
        }
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    FingerprintData data = new FingerprintData();
                    // Blocks this worker thread until a finger is read or the call fails; 0 means
                    // success.
                    final int response = fingerprintScanner.capture(data, 10000, true);
                    if (response != 0) {
                        String errorMessage;
                        // these two codes start another capture attempt
                        if (response == -1324 || response == -1318) {
                            errorMessage = fingerprintScanner.getErrorMessage(response) + ". Please Try Again";
                            // The retry starts a new worker thread from this one and is still
                            // counted by fingerprintAttempts, while this thread goes on to show
                            // the toast.
                            captureFingerprint();
                        } else {
                            errorMessage = "Failed to capture fingerprint. " + fingerprintScanner.getErrorMessage(response);
                        }
                        final String message = errorMessage;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(StaffActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // The preview is decoded on the worker thread; only view and dialog work
                        // runs on the UI thread.
                        final Bitmap preview = BitmapFactory.decodeByteArray(data.getImage(), 0, data.getImage().length);
                        // The first success fills slot one and asks for the second finger; any
                        // later success fills slot two.
                        if (fingerprintOneData == null) {
                            fingerprintOneData = data;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(StaffActivity.this, R.style.AlertDialogTheme);
                                    alertBuilder.setTitle("Scan Fingerprint");
                                    // Resetting the counter here gives the second finger its own
                                    // three attempts.
                                    fingerprintAttempts = 0;
                                    alertBuilder.setMessage("Fingerprint captured successfully. Click Ok to capture second finger").setCancelable(false)
                                            .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Tapping the dialog button starts the second
                                                    // finger's capture.
                                                    captureFingerprint();
                                                }
                                            }).show();
                                    fingerprintOneView.setImageBitmap(preview);
                                }
                            });
                        } else {
                            fingerprintTwoData = data;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fingerprintTwoView.setImageBitmap(preview);
                                    Toast.makeText(StaffActivity.this, "Fingerprint captured", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from capture or decoding are passed to errorHandler from the
                    // worker thread.
                    errorHandler.showError(e.getMessage());
                }
            }
        });
        workerThread.start();
    }

    @Override
    public BillDataProvider getRequestTracker() {
        // The activity itself is the BillDataProvider passed to each ApiCallback on this screen.
        return this;
    }

    @Override
    public void onError(String message) {
        errorHandler.showError(message);
    }

    @Override
    public void showMessage(String message) {
        errorHandler.showError(message);
    }

    @Override
    public void onSensorDetached() {
        Toast.makeText(this, "Fingerprint Sensor Removed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSensorAttached(int vendorId, int productId, boolean permissionGranted) {
        // Attachment without permission is only reported.
        if (permissionGranted)
            Toast.makeText(this, "Fingerprint Sensor Attached", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, "Error: Permission Denied", Toast.LENGTH_SHORT).show();
    }

    private void submitForm(boolean finishAfterSave) {
        // While the flat picker is open, any submit, including the menu Save, only applies the
        // flat selection and closes the picker; form fields are not saved.
        if (currentFragment != null && currentFragment instanceof FlatPickerFragment) {
            onSelectionDone(((FlatPickerFragment) currentFragment).getSelectedApartments(),0);
            return;
        }
        // Name and mobile are read from the live widgets on every submit; the other fields were
        // already written into staff by their dialogs.
        staff.name = nameView.getText().toString();
        staff.dialCode = mobileControl.getDialCode();
        staff.mobile = mobileControl.getMobileNumber();
        // Inline edits of a staff that has no id yet only redisplay; nothing reaches the server
        // until the menu Save.
        if ((!finishAfterSave && staff.id <= 0)) {
            showStaffDetails();
            return;
        }
        try {
            // A blank name throws AppException, and the save stops here.
            InputValidator.requireNotEmpty(staff.name, nameView, getString(R.string.error_field_required));
        } catch (AppException e) {
            return;
        }
        // Address is always required; role is required only when the session's permissions for
        // this society do not allow managing.
        if (staff.address == null || staff.address.trim().isEmpty()) {
            errorHandler.showError("Address is required");
        } else {
            if (!SessionHelper.getPermissions(this, societyId).permissions.canManage() && (staff.role == null || staff.role.trim().isEmpty())) {
                errorHandler.showError("Role is required");
            } else {
                // With a first fingerprint captured, a file cache is created and the save
                // continues in FingerprintOneUpload; otherwise the staff is saved with fingerprint
                // id 0.
                if (fingerprintOneData != null) {
                    FileCacheService service = initState().retrofit.create(FileCacheService.class);
                    Call<Long> listCall = service.createFileCache();
                    new FingerprintOneUpload(this, listCall, initState(), this, service, finishAfterSave);
                } else {
                    saveStaff(0, finishAfterSave);
                }
            }
        }
    }

    private void pickPhoto() {
        // The cropped result comes back in onDeferredActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this);
    }

    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // The cropped file is only shown here and kept in photoUri; uploading waits for
                // the next successful save.
                photoUri = result.getUri();
                Glide.with(this).load(photoUri).into(photoView);
                Glide.with(this).load(photoUri).into(expandedPhotoView);
                removePhotoView.setVisibility(View.VISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A null result carries no error details, so nothing is shown.
                if (result != null) {
                    Exception e = result.getError();
                    errorHandler.showError(e.getMessage());
                }
            }
        } else if (requestCode == 9 && data != null) {
            List<Uri> uris = FilePicker.getUrisFromIntent(data);
            ContentResolver resolver = getActivity().getContentResolver();
            // Each picked file replaces idProofFile, so with several picks only the last is kept.
            for (Uri uri : uris) {
                Cursor returnCursor = resolver.query(uri, null, null, null, null);
                // A null cursor skips just this file, with an error message.
                if (returnCursor == null) {
                    errorHandler.showError("Cannot get file details");
                    continue;
                }
                PendingUpload uploadView = new PendingUpload();
                int nameIndex;
                returnCursor.moveToFirst();
                // The display name comes from the first row; the content type from the resolver
                // may be null.
                nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String name = returnCursor.getString(nameIndex);
                returnCursor.close();
                String contentType = resolver.getType(uri);
                uploadView.fileName = name;
                uploadView.contentType = contentType;
                uploadView.setFileToUpload(uri);
                // From now on, the view button opens this local file instead of downloading from
                // the server (see viewOrDownloadIdProof).
                viewIdProofButton.setVisibility(View.VISIBLE);
                idProofFile = uploadView;
            }
        }
    }

    private void uploadIdProofThenFinish(boolean finishAfterSave) {
        // Last stage of a save. With no pending id proof, it goes straight to broadcasting and
        // then either finishes or redisplays with a Details Saved toast.
        if (idProofFile == null) {
            broadcastStaffUpdate();
            if (finishAfterSave) {
                finish();
            } else {
                showStaffDetails();
                Toast.makeText(this, "Details Saved", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        ContentResolver resolver = getActivity().getContentResolver();
        InputStream in;
        // A missing file or a null stream stops the chain with the file name in the message; the
        // staff record itself is already saved by then.
        try {
            in = resolver.openInputStream(idProofFile.getFileToUpload());
        } catch (FileNotFoundException e) {
            errorHandler.showError("Cannot read the file: " + idProofFile.fileName);
            return;
        }
        if (in == null) {
            errorHandler.showError("Cannot read the file: " + idProofFile.fileName);
            return;
        }
        new FileUpdateTask(getSessionId(), staff.id, societyId, idProofFile.fileName, idProofFile.contentType, in, this, new TaskCallback<FileInfo>() {
            @Override
            protected void onSuccess(FileInfo response) {
                // The new file id is stored locally, so the redisplay shows the Update Id Proof
                // label and the view button.
                staff.idProof = response.id;
                broadcastStaffUpdate();
                if (finishAfterSave) {
                    finish();
                } else {
                    showStaffDetails();
                    Toast.makeText(StaffActivity.this, "Details Saved", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onWarn(int code, String message) {
                errorHandler.showError(message);
            }
        }).execute();
    }

    private void uploadPhoto(boolean finishAfterSave) {
        // Third stage of a save, after saveStaff; with no new photo it goes straight to the
        // id-proof stage.
        if (photoUri == null) {
            uploadIdProofThenFinish(finishAfterSave);
            return;
        }
        ContentResolver resolver = getActivity().getContentResolver();
        InputStream in;
        String contentType;
        try {
            // A missing file stops the chain here, after the staff save has already succeeded.
            contentType = resolver.getType(photoUri);
            in = resolver.openInputStream(photoUri);
        } catch (FileNotFoundException e) {
            errorHandler.showError("Cannot read the file");
            return;
        }
        // When the resolver knows no type, only file: URIs fall back to a type derived from their
        // path; a content: URI with no type stops with an error.
        if (contentType == null) {
            String scheme = photoUri.getScheme();
            if (scheme != null && scheme.equalsIgnoreCase("file")) {
                contentType = getApiService().resolveContentType(photoUri.getPath());
            } else {
                errorHandler.showError("Cannot get the file type");
                return;
            }
        }
        if (in == null) {
            errorHandler.showError("Cannot open the file");
            return;
        }
        new ProfilePictureUploadTask(getSessionId(), staff.id, societyId, in, contentType, this, new TaskCallback<FileInfo>() {
            @Override
            protected void onSuccess(FileInfo response) {
                // The new photo id is stored locally before the id-proof stage, so the redisplay
                // loads the server image.
                staff.photo = response.id;
                uploadIdProofThenFinish(finishAfterSave);
            }

            @Override
            protected void onWarn(int code, String message) {
                errorHandler.showError(message);
            }
        }).execute();
    }

    private void viewOrDownloadIdProof() {
        // A picked but unsent file is opened from the device; otherwise a stored id proof is
        // downloaded, after asking for the storage permission if needed. With neither, nothing
        // happens.
        if (idProofFile != null) {
            DocumentOpener.openFile(this, idProofFile.getFileToUpload(), idProofFile.contentType);
        } else if (staff.idProof > 0) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                pendingIdProofPermission = true;
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 8);
            } else {
                downloadIdProof();
            }
        }
    }

    private void animatePhotoExpand() {
        // Cancelling a running animation first keeps two animators from driving expandedView at
        // once.
        if (expandAnimator != null) {
            expandAnimator.cancel();
        }

        final Rect startBounds = new Rect();
        final Rect endBounds = new Rect();
        final Point globalOffset = new Point();

        // Both rectangles are taken in global coordinates and shifted by the container's offset,
        // so they share the container's origin for the X and Y animations.
        photoView.getGlobalVisibleRect(startBounds);
        findViewById(R.id.container).getGlobalVisibleRect(endBounds, globalOffset);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        endBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        // The start rectangle is stretched to the end aspect ratio so the scaling stays uniform.
        // Example: start 100x100 and end 1000x2000; ratio 0.5 is not above 1, so startScale =
        // 100/1000 = 0.1, startHeight = 200, deltaHeight = 50, and the start grows 50 up and 50
        // down to 100x200.
        if ((float) endBounds.width() / endBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / endBounds.height();
            float startWidth = startScale * endBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / endBounds.width();
            float startHeight = startScale * endBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The thumbnail is hidden while the enlarged copy is shown.
        photoView.setAlpha(0f);
        expandedView.setVisibility(View.VISIBLE);
        expanded = true;

        // A top-left pivot makes the scaling grow from the animated X and Y, which are the
        // rectangles' top-left corners.
        expandedView.setPivotX(0f);
        expandedView.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expandedView, View.X, startBounds.left,
                        endBounds.left))
                .with(ObjectAnimator.ofFloat(expandedView, View.Y, startBounds.top,
                        endBounds.top))
                .with(ObjectAnimator.ofFloat(expandedView, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expandedView, View.SCALE_Y, startScale, 1f));
        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());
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
        // Stored after start so a tap or a new zoom can cancel it; the end and cancel listeners
        // set it back to null.
        expandAnimator = set;
        // Copied to a final local for the anonymous click listener.
        final float startScaleFinal = startScale;
        // Tapping the enlarged image plays the zoom backwards to the thumbnail's stretched bounds
        // and scale.
        expandedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expandAnimator != null) {
                    expandAnimator.cancel();
                }
                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator
                        .ofFloat(expandedView, View.X, startBounds.left))
                        .with(ObjectAnimator
                                .ofFloat(expandedView,
                                        View.Y, startBounds.top))
                        .with(ObjectAnimator
                                .ofFloat(expandedView,
                                        View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator
                                .ofFloat(expandedView,
                                        View.SCALE_Y, startScaleFinal));
                set.setDuration(animDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // At the end of the collapse, the thumbnail is restored and expanded is
                        // cleared.
                        photoView.setAlpha(1f);
                        expandedView.setVisibility(View.INVISIBLE);
                        expandAnimator = null;
                        expanded = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Cancel restores the same state as end, so an interrupted collapse never
                        // leaves the thumbnail hidden.
                        photoView.setAlpha(1f);
                        expandedView.setVisibility(View.INVISIBLE);
                        expandAnimator = null;
                        expanded = false;
                    }
                });
                set.start();
                expandAnimator = set;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first collapses the enlarged photo, then handles the hosted fragment, and only then
        // leaves the screen.
        if (expanded) {
            expandedView.callOnClick();
        } else if (currentFragment != null) {
            // A Refreshable fragment gets refresh() instead of being dismissed here.
            if (currentFragment instanceof Refreshable) {
                ((Refreshable) currentFragment).refresh();
            } else {
                dismissFragment();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void dismissFragment() {
        if (currentFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction t = fm.beginTransaction();
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            // Hiding fragmentHost is deferred to the commit plus a delay, while currentFragment is
            // cleared at once, so submitForm and onBackPressed stop treating the picker as open.
            t.runOnCommit(this::postHideFragment);
            t.remove(currentFragment).commit();
            currentFragment = null;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.worksAt) {
            showApartmentPicker();
        } else if (id == R.id.selectIdProof) {
            openFileExplorer();
        } else if (id == R.id.viewIdProof || id == R.id.nbmButton2) {
            viewOrDownloadIdProof();
        } else if (id == R.id.scanFingerprint) {
            // Each scan starts from scratch, because initFingerprintScanner clears both fingers.
            initFingerprintScanner();
        } else if (id == R.id.userPic) {
            // With no stored or picked photo, a tap picks one; otherwise it enlarges the picked
            // photo, or the server copy when none is picked.
            if (staff.photo <= 0 && photoUri == null) {
                pickPhoto();
            } else {
                if (photoUri != null) {
                    RequestManagers.forFragmentActivity(this).load(photoUri).fitCenter().into(expandedPhotoView);
                } else {
                    ApiSession apiSession = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl());
                    String url = apiSession.getBaseUrl() + "/rest/staff/" + staff.id + "/image";
                    RequestManagers.forFragmentActivity(this).load(url).diskCacheStrategy(DiskCacheStrategy.DATA).fitCenter().skipMemoryCache(true).into(expandedPhotoView);
                }
                animatePhotoExpand();
            }
        } else if (id == R.id.changePic) {
            pickPhoto();
        } else if (id == R.id.removeImage) {
            // Only local state changes: photo 0 goes to the server with the staff object on the
            // next save, and a picked but unsent photo is dropped.
            photoView.setImageResource(android.R.drawable.ic_menu_camera);
            staff.photo = 0;
            photoUri = null;
            removePhotoView.setVisibility(View.INVISIBLE);
        } else if (id == R.id.approve) {
            // Approve needs no reason; reject requires a non-empty one.
            setApproval(true, "");
        } else if (id == R.id.reject) {
            DialogUtils.showTextInputDialog(this, "Reason", "", InputType.TYPE_CLASS_TEXT, new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String text) {
                    if (text.isEmpty()) {
                        errorHandler.showError("Please provide reason of rejection");
                    } else {
                        setApproval(false, text);
                    }
                }

                @Override
                public void onTextCancelled() {

                }
            });
        } else if (id == R.id.otherContact) {
            DialogUtils.showOptionalTextInputDialog(this, "Alternate Contact", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                    staff.otherContact, new DialogUtils.TextInputListener() {
                        @Override
                        public void onTextEntered(String text) {
                            // A null contact is treated as empty, so confirming an empty field on
                            // a record without a contact does not save.
                            if (staff.otherContact == null) staff.otherContact = "";
                            if (!staff.otherContact.equals(text)) {
                                staff.otherContact = text;
                                submitForm(false);
                            }
                        }

                        @Override
                        public void onTextCancelled() {

                        }
                    });
        } else if (id == R.id.address) {
            DialogUtils.showOptionalTextInputDialog(this, "Address", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, staff.address, new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String text) {
                    // The address cannot be cleared here, and an unchanged value does not save.
                    if (text.isEmpty()) {
                        errorHandler.showError("Address is required");
                    } else if (!text.equals(staff.address)) {
                        staff.address = text;
                        submitForm(false);
                    }
                }

                @Override
                public void onTextCancelled() {

                }
            });
        } else if (id == R.id.role) {
            DialogUtils.showOptionalTextInputDialog(this, "Role", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, staff.role, new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String text) {
                    // Same null-as-empty rule as the alternate contact.
                    if (staff.role == null) staff.role = "";
                    if (!staff.role.equals(text)) {
                        staff.role = text;
                        submitForm(false);
                    }
                }

                @Override
                public void onTextCancelled() {

                }
            });
        } else if (id == R.id.gender) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle(R.string.gender);
            // onGenderSelected maps the chosen position to a gender code.
            builder.setItems(R.array.genderList, (dialogInterface, position) -> this.onGenderSelected(dialogInterface, position));
            builder.show();
        } else if (id == R.id.switch1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle(R.string.visibility);
            // The order of this list fixes the meaning of position 0 in onVisibilitySelected.
            String[] visList = {getString(R.string.management_only), getString(R.string.all_society_members)};
            builder.setItems(visList, (dialogInterface, position) -> this.onVisibilitySelected(dialogInterface, position));
            builder.show();
        } else if (id == android.R.id.button1) {
            // The picker reports its choice through onCategorySelected.
            TicketCategoryPickerFragment.newInstance(societyId, true, true).show(getSupportFragmentManager(), "editCategory");
        }
    }
}
