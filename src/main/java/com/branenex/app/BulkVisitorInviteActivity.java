/*
 * Turns contacts picked elsewhere into a list of visitor invites and sends them to the server in
 * one request, with a shared purpose, visiting date/time and flat. Contacts arrive in the static
 * pendingContacts and are converted in onCreate into BulkInvite items kept in the static
 * selectedVisitors, so a recreated activity can rebuild its list. Tapping a row opens
 * ExpectedVisitorActivity with request code 36, and its result replaces or removes that row. On
 * save, any invite photos are first uploaded into a server file cache, and the pendingUploads
 * counter makes submitInvites run only after the last upload has reported back.
 */
package com.branenex.app;

import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.VisitorService;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.branenex.model.Apartment;
import com.branenex.model.ExpectedVisitor;
import com.branenex.model.FileInfo;
import com.wafflecopter.multicontactpicker.ContactResult;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MultipartBody;

import retrofit2.Call;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BulkVisitorInviteActivity extends BaseActivity {

    /**
     * Backs the visitor ListView; its items are the same BulkInvite objects that get submitted.
     */
    private BulkVisitorInviteAdapter visitorAdapter;

    private long societyId;
    private EditText purposeInput;
    private EditText visitingTimeInput;
    private View addTimeView;
    private View flatBox;
    private EditText flatInput;

    /**
     * Stays 0 until the apartment list loads or the user picks a flat, and is copied into every
     * invite on submit.
     */
    private long flatId;
    private String flatShortName;
    /**
     * Null until a date is picked or taken from an edited invite; save is refused while it is
     * null.
     */
    private Date visitingTime;
    /**
     * Set once a time has been chosen, so a later date change reopens the time picker instead of
     * showing the add-time view.
     */
    private boolean timeSet;
    private ErrorHandler errorNotifier;

    /**
     * Recreated on each save with one count per invite that has a photo, and decremented as each
     * upload reports back.
     */
    private AtomicInteger pendingUploads;

    /**
     * Set by any failed upload and checked only when the counter reaches zero, so one failure
     * stops the whole submission.
     */
    private boolean uploadFailed;

    /**
     * Static so the calling screen can hand the picked contacts over before starting this
     * activity; cleared after conversion.
     */
    static List<ContactResult> pendingContacts;
    /**
     * Static so the converted invites outlive activity recreation; onCreate falls back to it when
     * pendingContacts is empty.
     */
    static List<BulkVisitorInviteAdapter.BulkInvite> selectedVisitors;

    /**
     * Needs visitingTime to be non-null, because Calendar.setTime is given it directly; the
     * callers run only after a date has been chosen.
     */
    private void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(visitingTime);
        new TimePickerDialog(getActivity(),
                R.style.DialogTheme,
                this::onTimeSet,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false).show();
    }

    // Submits the invites once the last pending photo upload has finished
    private void onUploadFinished(long cacheId, List<BulkVisitorInviteAdapter.BulkInvite> items) {
        // Each photo invite calls this exactly once, from success, error or an unreadable stream,
        // so with three photos only the third call sees zero and submits.
        if (pendingUploads.decrementAndGet() <= 0) {
            if (uploadFailed) {
                errorNotifier.showError("Failed to upload photo. Please try again");
            } else {
                submitInvites(cacheId, items);
            }
        }
    }

    /**
     * Keeps the day already in visitingTime and replaces only the hour and minute; for example
     * 10:30 on some day with 14:05 picked becomes 14:05 on that day, with seconds left unchanged.
     */
    private void onTimeSet(TimePicker timePicker, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(visitingTime);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        visitingTime = cal.getTime();

        timeSet = true;
        addTimeView.setVisibility(View.GONE);

        // Once a time is known, the field shows date and time; before that onDateSet shows the
        // date alone.
        DateFormat dtFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        visitingTimeInput.setText(dtFormat.format(visitingTime));
    }

    /**
     * The picked Date replaces visitingTime outright, so any time chosen earlier is not carried
     * over; that is why the time picker reopens when timeSet is already true.
     */
    private void onDateSet(Date date) {
        this.visitingTime = date;

        DateFormat dtFormat = SimpleDateFormat.getDateInstance();
        visitingTimeInput.setText(dtFormat.format(visitingTime));

        if (timeSet) {
            showTimePicker();
        } else {
            addTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showDatePicker(View appointmentTimeTxt) {
        DatePickerFragment fragment = DatePickerFragment.newInstanceWithMode(1);
        if (visitingTime != null) {
            fragment.setDate(visitingTime);
        }
        fragment.setDateListener(this::onDateSet);
        fragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Lets the user override the flat chosen automatically when the apartment list loaded.
     */
    private void showApartmentPicker(View appointmentTimeTxt) {
        ApartmentPickerFragment apartmentPicker = ApartmentPickerFragment.newInstance(societyId, 0, false, false);
        apartmentPicker.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
            @Override
            public void onApartmentSelected(Apartment apartment) {
                flatId = apartment.id;
                flatShortName = apartment.shortName;
                flatInput.setText(flatShortName);
            }

            @Override
            public void onError(String message) {

            }
        });
        apartmentPicker.show(getSupportFragmentManager(), "apartmentPicker");
    }

    /**
     * Passes the row position as listIndex so the result from ExpectedVisitorActivity can be
     * applied to the same row.
     */
    private void onVisitorClick(AdapterView<?> parent, View view, int pos, long id) {
        BulkVisitorInviteAdapter.BulkInvite invite = visitorAdapter.getItem(pos);
        Intent i = new Intent(getActivity(), ExpectedVisitorActivity.class);
        i.putExtra("societyId", societyId);
        i.putExtra("visitor", invite.visitor);
        i.putExtra("photo", invite.photoUri);
        i.putExtra("listIndex", pos);
        startActivityForResult(i, 36);
    }

    private void onAddTimeClick(View view) {
        showTimePicker();
    }

    /**
     * Fills every invite from the shared form before sending: a purpose the visitor already has is
     * kept, while visiting time, society and flat always overwrite the visitor's own values.
     * cacheId is 0 when no photos were uploaded.
     */
    private void submitInvites(long cacheId, List<BulkVisitorInviteAdapter.BulkInvite> items) {
        List<ExpectedVisitor> visitors = new ArrayList<>();
        String purpose = purposeInput.getText().toString();
        for (BulkVisitorInviteAdapter.BulkInvite invite : items) {
            if (invite.visitor.purpose == null || invite.visitor.purpose.isEmpty()) {
                invite.visitor.purpose = purpose;
            }
            invite.visitor.visitingTime = visitingTime;
            invite.visitor.societyId = societyId;
            invite.visitor.flatId = flatId;
            invite.visitor.flatShortName = flatShortName;
            visitors.add(invite.visitor);
        }
        final Call<List<ExpectedVisitor>> call = initState().retrofit.create(VisitorService.class)
                .addExpectedVisitors(cacheId, visitors);
        ApiCallback<List<ExpectedVisitor>> callback = new ApiCallback<List<ExpectedVisitor>>(call, initState(), this) {
            @Override
            public void onError(int code, String errorMessage) {
                errorNotifier.showError(errorMessage);
            }

            @Override
            public void onSuccess(List<ExpectedVisitor> result) {
                // On success a local broadcast goes out before the activity closes, so other
                // screens listening for it can react.
                Intent refreshIntent = new Intent("action");
                refreshIntent.putExtra("code", 64);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refreshIntent);
                Toast.makeText(BulkVisitorInviteActivity.this, "Added Successfully", Toast.LENGTH_SHORT).show();
                finish();
            }
        };
    }

    @Override
    public void onDeferredActivityResult(int requestCode, int resultCode, Intent Data) {
        // Action 1 means the invite was edited and action 0 means it was removed; any other action
        // value is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 36 && Data != null) {
                int action = Data.getIntExtra("action", -1);
                int listIndex = Data.getIntExtra("listIndex", 0);
                if (action == 1) {
                    ExpectedVisitor visitor = (ExpectedVisitor) Data.getSerializableExtra("visitor");
                    // The full mobile number from the edit screen is kept as the invite's note,
                    // the same field onCreate fills from the contact's phone.
                    String note = Data.getStringExtra("fullMobile");
                    Uri photoUri = Data.getParcelableExtra("photo");
                    BulkVisitorInviteAdapter.BulkInvite invite = visitorAdapter.setInvite(listIndex, visitor, note, photoUri);

                    // An edited invite only fills the shared purpose and date when they are still
                    // empty; values the user has already entered are never replaced.
                    if (purposeInput.getText().toString().isEmpty() && invite.visitor.purpose != null && !invite.visitor.purpose.isEmpty()) {
                        purposeInput.setText(invite.visitor.purpose);
                    }

                    if (visitingTime == null && invite.visitor.visitingTime != null) {
                        visitingTime = invite.visitor.visitingTime;
                        DateFormat dtFormat = SimpleDateFormat.getDateInstance();
                        visitingTimeInput.setText(dtFormat.format(visitingTime));
                    }

                    selectedVisitors.set(listIndex, invite);
                } else if (action == 0) {
                    // Removing the last invite closes the activity, since there is nothing left to
                    // submit.
                    selectedVisitors.remove(listIndex);
                    visitorAdapter.removeItemAt(listIndex);
                    if (selectedVisitors.isEmpty()) {
                        finish();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulk_visitor_invite);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without contacts there is nothing to invite. After the first creation pendingContacts
        // is cleared, so a recreated activity continues with selectedVisitors instead.
        if ((pendingContacts == null || pendingContacts.isEmpty())
                && (savedInstanceState == null || selectedVisitors == null || selectedVisitors.isEmpty())) {
            finish();
            return;
        }

        societyId = getIntent().getLongExtra("societyId", 0);
        purposeInput = findViewById(R.id.purpose);
        visitingTimeInput = findViewById(R.id.visitingTime);
        addTimeView = findViewById(R.id.addTime);
        ListView visitorsList = findViewById(R.id.visitorList);
        flatBox = findViewById(R.id.flatBox);
        flatInput = findViewById(R.id.userFlat);
        errorNotifier = new ErrorHandler(this);

        visitorAdapter = new BulkVisitorInviteAdapter(this);
        visitorsList.setAdapter(visitorAdapter);

        // Each contact with at least one email or phone becomes an invite; the first phone and
        // first email are used, and a full photo replaces the thumbnail when present.
        if (pendingContacts != null) {
            List<BulkVisitorInviteAdapter.BulkInvite> items = new ArrayList<>();
            ExpectedVisitor visitor;
            for (ContactResult contactResult : pendingContacts) {
                if (contactResult.getEmails().isEmpty() && contactResult.getPhoneNumbers().isEmpty()) {
                    continue;
                }
                BulkVisitorInviteAdapter.BulkInvite invite = new BulkVisitorInviteAdapter.BulkInvite();
                visitor = new ExpectedVisitor();
                invite.visitor = visitor;
                invite.photoUri = contactResult.getThumbnail();
                visitor.name = contactResult.getDisplayName();
                if (contactResult.getPhoneNumbers().size() > 0) {
                    invite.note = contactResult.getPhoneNumbers().get(0).getNumber();

                    if (invite.note != null && !invite.note.isEmpty()) {
                        // Strip formatting characters before parsing the number
                        invite.note = invite.note.replace("(", "").replace(")", "").replace("-", "").replace(" ", "");
                        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                        try {
                            // With a null region libphonenumber only parses numbers carrying a
                            // leading "+", so "+442079460958" gives country code 44 and national
                            // number 2079460958; local numbers throw and take the signed-in user's
                            // dial code with the cleaned text as mobile.
                            PhoneNumber numberProto = phoneNumberUtil.parse(invite.note, null);
                            visitor.mobile = String.valueOf(numberProto.getNationalNumber());
                            visitor.dialCode = numberProto.getCountryCode();
                        } catch (NumberParseException e) {
                            visitor.dialCode = SessionHelper.loadUser(this).dialCode;
                            visitor.mobile = invite.note;
                        }
                    }
                }
                if (contactResult.getEmails().size() > 0) {
                    visitor.email = contactResult.getEmails().get(0);
                }
                if (contactResult.getPhoto() != null) {
                    invite.photoUri = contactResult.getPhoto();
                }
                items.add(invite);
            }
            // When no contact qualifies, this returns before the list is filled and before any
            // click listeners are attached.
            if (items.isEmpty()) {
                Toast.makeText(this,
                        "No contact found with mobile or email.",
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }

            selectedVisitors = items;
            // Clearing the handed-over contacts makes a recreated activity reuse selectedVisitors
            // instead of converting again.
            pendingContacts = null;
        }

        visitorAdapter.setSourceItems(selectedVisitors);
        visitorAdapter.notifyDataSetChanged();

        Call<List<Apartment>> call = initState().retrofit.create(ApartmentService.class).getCurrentUserApartments();
        ApiCallback<List<Apartment>> callback = new ApiCallback<List<Apartment>>(call, initState(), this) {
            @Override
            public void onError(int code, String errorMessage) {
                errorNotifier.showError(errorMessage);
            }

            @Override
            public void onSuccess(List<Apartment> results) {
                // Only apartments in this society are considered; the first becomes the default
                // flat, and the flat selector is shown only when there is more than one to choose
                // from. With none, flatId stays 0.
                List<Apartment> apartments = new ArrayList<>();
                for (Apartment u : results) {
                    if (u.societyId == societyId) {
                        apartments.add(u);
                    }
                }

                if (apartments.size() > 0) {
                    Apartment chosen = apartments.get(0);
                    flatId = chosen.id;
                    flatShortName = chosen.shortName;
                    if (apartments.size() > 1) {
                        flatInput.setText(flatShortName);
                        flatBox.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        visitingTimeInput.setOnClickListener(this::showDatePicker);
        flatInput.setOnClickListener(this::showApartmentPicker);
        visitorsList.setOnItemClickListener(this::onVisitorClick);
        addTimeView.setOnClickListener(this::onAddTimeClick);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bulk_visitor_invite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            String purpose = purposeInput.getText().toString();
            try {
                // An empty purpose ends save here; the exception is caught so that the menu event
                // is still reported as handled.
                InputValidator.requireNotEmpty(purpose, purposeInput, getString(R.string.error_field_required));
            } catch (AppException e) {
                return true;
            }

            if (visitingTime == null) {
                errorNotifier.showError("Visiting Date is required");
                return true;
            }

            pendingUploads = new AtomicInteger();
            uploadFailed = false;
            // All invites are submitted, but only those with a photo are uploaded, so items and
            // itemsToUpload are kept separately.
            List<BulkVisitorInviteAdapter.BulkInvite> items = visitorAdapter.getItemsCopy();
            List<BulkVisitorInviteAdapter.BulkInvite> itemsToUpload = new ArrayList<>();
            for (BulkVisitorInviteAdapter.BulkInvite invite : items) {
                if (invite.photoUri != null) {
                    pendingUploads.incrementAndGet();
                    itemsToUpload.add(invite);
                }
            }
            // Photos need a file cache first: its id is the target of every upload and is later
            // passed to submitInvites so the server can find the uploaded files.
            if (pendingUploads.get() > 0) {
                ContentResolver resolver = getContentResolver();
                Call<Long> call = initState().retrofit.create(FileCacheService.class).createFileCache();
                ApiCallback<Long> callback = new ApiCallback<Long>(call, initState(), this) {
                    @Override
                    public void onError(int code, String errorMessage) {
                        errorNotifier.showError(errorMessage);
                    }

                    @Override
                    public void onSuccess(Long result) {
                        int index = 1;
                        for (BulkVisitorInviteAdapter.BulkInvite invite : itemsToUpload) {
                            // The upload name's extension comes from the content type: a type
                            // containing "png" gives png, anything else including an unknown type
                            // gives jpg.
                            String mimeType = resolver.getType(invite.photoUri);
                            String extension = "jpg";
                            if (mimeType != null && mimeType.contains("png")) {
                                extension = "png";
                            }
                            MultipartBody.Part file = null;
                            InputStream fileStream = null;
                            try {
                                fileStream = resolver.openInputStream(invite.photoUri);
                            } catch (Exception e) {
                            }
                            final InputStream uploadStream = fileStream;
                            // A photo that cannot be opened still counts as finished without
                            // setting uploadFailed, so that invite is sent without a photo.
                            if (uploadStream == null) {
                                onUploadFinished(result, items);
                                continue;
                            }
                            // index grows only after a stream opens, so names run a1, a2, ... over
                            // the photos actually uploaded.
                            file = FileUtils.streamPart("a" + index + "." + extension, uploadStream, mimeType);
                            Call<FileInfo> uploadCall = BulkVisitorInviteActivity.this.initState().retrofit.create(FileCacheService.class)
                                    .uploadAttachment(result, file);
                            ApiCallback<FileInfo> uploadCallback = new ApiCallback<FileInfo>(uploadCall, BulkVisitorInviteActivity.this.initState(),
                                    BulkVisitorInviteActivity.this) {
                                @Override
                                public void onSuccess(FileInfo fileInfo) {
                                    // The stream is closed on both outcomes because nothing else
                                    // closes it.
                                    try {
                                        uploadStream.close();
                                    } catch (Exception e) {
                                    }
                                    // The uploaded file's id is stored on the visitor, so
                                    // submitInvites sends the photo reference along with the
                                    // visitor.
                                    invite.visitor.visitorPhoto = fileInfo.id;
                                    onUploadFinished(result, items);
                                }

                                @Override
                                public void onError(int code, String errorMessage) {
                                    try {
                                        uploadStream.close();
                                    } catch (Exception e) {
                                    }
                                    uploadFailed = true;
                                    onUploadFinished(result, items);
                                }
                            };
                            index++;
                        }
                    }
                };
            } else {
                // With no photos there is nothing to upload and no file cache is created, so the
                // invites go out right away with cache id 0.
                submitInvites(0, items);
            }
            return true;
        }

        if (id == R.id.action_delete) {
            // After confirmation the photo is cleared on each invite from getItemsCopy and the
            // list is redrawn; the next save then has fewer photos to upload.
            DialogUtils.showYesNoDialog(this, "Confirmation", "Do you want to removed photos from all invites?", true, new DialogUtils.YesNoListener() {
                @Override
                public void onYes() {
                    List<BulkVisitorInviteAdapter.BulkInvite> items = visitorAdapter.getItemsCopy();
                    for (BulkVisitorInviteAdapter.BulkInvite invite : items) {
                        invite.photoUri = null;
                    }
                    visitorAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNo() {

                }
            });
        } else if (id == R.id.action_delete_email) {
            DialogUtils.showYesNoDialog(this, "Confirmation", "Do you want to removed photos from all invites?", true, new DialogUtils.YesNoListener() {
                @Override
                public void onYes() {
                    // Sets each invite's email to an empty string rather than null.
                    List<BulkVisitorInviteAdapter.BulkInvite> items = visitorAdapter.getItemsCopy();
                    for (BulkVisitorInviteAdapter.BulkInvite invite : items) {
                        invite.visitor.email = "";
                    }
                    visitorAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNo() {

                }
            });
        }

        // The delete and other menu items fall through to the base class; save has already
        // returned true above.
        return super.onOptionsItemSelected(item);
    }
}
