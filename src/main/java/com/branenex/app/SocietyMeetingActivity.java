/*
 * Lets a society member view, create, edit or cancel one society meeting, with its subject,
 * agenda, minutes, invitees, start time, duration and file attachments. onCreate reads the meeting
 * and society ids from the launching intent. loadMeeting then either builds a blank meeting in
 * edit mode or fetches an existing one for a read-only view, and the edit menu item can switch
 * that view to the editable form. Saving creates a file cache when new attachments exist, uploads
 * each file into it, and then submits the meeting with that cache id. A successful save or cancel
 * broadcasts a local "action" intent with code 32 and closes the screen, while the shared fields
 * meeting, attachments, editMode and canManage tie the form, menu and attachment list together.
 */
package com.branenex.app;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.branenex.model.FileInfo;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyMeeting;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPermissions;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.api.ApiCallback;
import app.api.AppStorage;
import app.api.FilePicker;
import app.api.Callback;
import app.api.DateUtils2;
import app.api.DocumentOpener;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.PendingUpload;
import app.api.SocietyApi;
import preference.PreferenceStore;
import retrofit2.Call;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SocietyMeetingActivity extends BaseActivity {
    private EditText subjectInput;
    private EditText agendaInput;
    private EditText minutesInput;
    private CheckBox managerInvitedBox;
    private CheckBox memberInvitedBox;

    /**
     * Set when the attendance sheet download is waiting on the write-storage permission request,
     * so the permission result knows it must start that download.
     */
    private boolean storageWritePending;
    /**
     * Zero, the intent default, or a negative value means a new meeting; submitMeeting replaces it
     * with the saved meeting's id.
     */
    private long meetingId;
    private long societyId;
    private Menu menu;
    /**
     * Holds both attachments already on the server, which have a positive id, and files picked on
     * the device; renderAttachments draws one row per entry, and row positions index into this
     * list.
     */
    private List<PendingUpload> attachments;
    private LinearLayout attachmentList;
    /**
     * True while the editable admin form is shown instead of the read-only resident view; it
     * decides the menu items and whether attachment rows get a remove button.
     */
    private boolean editMode;
    /**
     * Set in loadMeeting from the society permissions, then cleared for managers on meetings they
     * did not create.
     */
    private boolean canManage;
    private SocietyMeeting meeting;
    private TextView dateText;
    private TextView timeText;
    private TextView durationText;
    private Spinner durationHoursSpinner;
    private Spinner durationMinutesSpinner;
    /**
     * An attachment whose opening is waiting on the write-storage permission;
     * onRequestPermissionsResult opens it after the grant and then clears it.
     */
    private PendingUpload pendingAttachment;
    /**
     * Rebuilt on each save with only the picked files that still need uploading;
     * uploadPendingFiles walks this list.
     */
    private List<PendingUpload> newAttachments;
    /**
     * Counts the uploads still outstanding for the current save; the successful upload that brings
     * it to zero submits the meeting.
     */
    private AtomicInteger pendingUploads;
    protected ErrorHandler errorReporter;
    private EditText dateInput;
    private TextView subjectText;
    private TextView agendaText;
    private SocietyPermissions permissions;
    private TextView minutesText;
    private View minutesLabel;
    private TextView attendeesText;
    private TextView translateInfoText;
    /**
     * Server translation of the meeting; updateTranslationText shows it instead of meeting while
     * showTranslated is true.
     */
    private SocietyMeeting translatedMeeting;
    private boolean showTranslated;
    private TextFormatToolbar keyboardHelper;


    /**
     * Adds the files chosen in the picker to the attachment list, handling only request code 9
     * with non-null data. Each URI becomes a PendingUpload through FilePicker.queryFileInfo, null
     * results are skipped, and the list is redrawn once after the loop.
     */
    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9) {
            if (data != null) {
                List<Uri> selectedFiles = FilePicker.getUrisFromIntent(data);
                ContentResolver cr = getActivity().getContentResolver();
                for (Uri file: selectedFiles) {
                    PendingUpload pending = FilePicker.queryFileInfo(cr, getApiService(), file);
                    if (pending != null) {
                        attachments.add(pending);
                    }
                }
                renderAttachments();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views and listeners and reads the ids from the intent. permissions must be
        // read before loadMeeting, because both branches of loadMeeting consult them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_meeting);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        subjectInput = (EditText) findViewById(R.id.meeting_subject);
        agendaInput = (EditText) findViewById(R.id.agenda);
        minutesInput = (EditText) findViewById(R.id.minutes);
        managerInvitedBox = (CheckBox) findViewById(R.id.inviteManagers);
        memberInvitedBox = (CheckBox) findViewById(R.id.inviteMembers);
        attachmentList = (LinearLayout) findViewById(R.id.attachmentList);

        subjectText = (TextView) findViewById(R.id.resident_subject);
        agendaText = (TextView) findViewById(R.id.resident_agenda);
        minutesText = (TextView) findViewById(R.id.resident_minutes);
        minutesLabel = findViewById(R.id.resident_minutesLabel);
        attendeesText = (TextView) findViewById(R.id.resident_attendees);
        dateText = (TextView) findViewById(R.id.resident_date);
        timeText = (TextView) findViewById(R.id.resident_time);
        durationText = (TextView) findViewById(R.id.resident_duration);
        durationHoursSpinner = (Spinner) findViewById(R.id.durationHours);
        durationMinutesSpinner = (Spinner) findViewById(R.id.durationMinutes);
        translateInfoText = (TextView) findViewById(R.id.translate_info);
        dateInput = (EditText) findViewById(R.id.meetingDate);
        pendingUploads = new AtomicInteger();

        // Inviting members forces managers to be invited too. Checking the member box checks and
        // locks the manager box, while unchecking it only unlocks the manager box and leaves it
        // checked.
        memberInvitedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    managerInvitedBox.setChecked(true);
                    managerInvitedBox.setEnabled(false);
                } else {
                    managerInvitedBox.setEnabled(true);
                }
            }
        });
        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment datePicker = DatePickerFragment.newInstanceWithMode(1);
                datePicker.setDate(meeting.meetingOn);
                datePicker.setDateListener(new Callback<Date>() {
                    @Override
                    public void onResult(Date result) {
                        // use only the date from result (not the time)
                        Calendar currentCal = Calendar.getInstance();
                        currentCal.setTime(meeting.meetingOn);
                        Calendar newCal = Calendar.getInstance();
                        newCal.setTime(result);

                        // Year is set before day-of-year so the day is counted within the chosen
                        // year; picking 31 December of a leap year gives day 366 of that year,
                        // while hour and minute stay those of the old meetingOn.
                        currentCal.set(Calendar.YEAR, newCal.get(Calendar.YEAR));
                        currentCal.set(Calendar.DAY_OF_YEAR, newCal.get(Calendar.DAY_OF_YEAR));

                        meeting.meetingOn = currentCal.getTime();
                        // After the date is stored, the time picker opens so the user picks the
                        // time of day next on the same meeting.
                        showTimePicker();
                    }
                });
                datePicker.show(getSupportFragmentManager(), "datePicker");
            }
        });

        keyboardHelper = new TextFormatToolbar(this, agendaInput);

        errorReporter = new ErrorHandler(this);
        attachments = new ArrayList<>();
        Intent intent = getIntent();
        // A missing meetingId extra yields 0, which loadMeeting treats as a new meeting.
        meetingId = intent.getLongExtra("meetingId", 0);
        societyId = intent.getLongExtra("societyId", 0);

        // Only existing meetings get the view title and a visible minutes section.
        if (meetingId != 0) {
            setTitle(getString(R.string.title_view_meeting));
            findViewById(R.id.minutesContainer).setVisibility(View.VISIBLE);
        }

        // Read before loadMeeting, which uses canManage() and memberType from these permissions.
        permissions = SessionHelper.getPermissions(this, societyId).permissions;
        loadMeeting();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_society_meeting, menu);
        // Keeping the menu lets updateMenuVisibility, which returns early while menu is null,
        // adjust the items after loadMeeting finishes later.
        this.menu = menu;
        updateMenuVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            scheduleSave();
        } else if (id == R.id.action_edit) {
            // Switching to edit mode swaps the resident view for the admin form, fills the inputs
            // from meeting, and redraws the attachments so that unsaved files get remove buttons.
            editMode = true;
            updateMenuVisibility();
            findViewById(R.id.admin_view).setVisibility(View.VISIBLE);
            findViewById(R.id.resident_view).setVisibility(View.GONE);
            keyboardHelper.bindListeners();
            bindMeetingFields();
            renderAttachments();
        } else if (id == R.id.action_download) {
            checkStoragePermissionAndDownloadSheet();
        } else if (id == R.id.action_send_reminder) {
            // Asks the server to send a reminder for the loaded meeting; errors go to
            // errorReporter and success shows a short toast.
            SocietyApi api = initState().retrofit.create(SocietyApi.class);
            Call<ResourceState> call = api.sendMeetingReminder(meeting.societyId, meeting.id);
            new ApiCallback<ResourceState>(call, initState(), this) {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    errorReporter.showError(errorMessage);
                }

                @Override
                public void onSuccess(ResourceState result) {
                    Toast.makeText(SocietyMeetingActivity.this, R.string.remonder_sent, Toast.LENGTH_SHORT).show();
                }
            };
        } else if (id == R.id.action_add_attachment) {
            // Without read permission, the permission is requested with code 7 and
            // onRequestPermissionsResult opens the picker after the grant; otherwise
            // FilePicker.startFilePicker is called straight away.
            if (ContextCompat.checkSelfPermission(SocietyMeetingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SocietyMeetingActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
            } else {
                FilePicker.startFilePicker(this, true);
            }
        } else if (id == R.id.action_delete) {
            confirmCancelMeeting();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Validates the form, copies it into meeting, and starts the upload-then-submit chain. Both
     * required-field checks run in one try block, and an AppException from either marks the form
     * invalid without returning. The duration check below still runs and can return first.
     */
    private void saveMeeting() {
        String subject = subjectInput.getText().toString();
        // Agenda and minutes are stored as HTML built from the styled text of the inputs;
        // bindMeetingFields turns them back into styled text with DialogUtils.fromHtml.
        String agenda = Html.toHtml(agendaInput.getText());
        boolean invalid = false;
        try {
            InputValidator.requireNotEmpty(subject, subjectInput, getString(R.string.error_field_required));
            InputValidator.requireNotEmpty(agenda, agendaInput, getString(R.string.error_field_required));
        } catch (AppException e) {
            invalid = true;
        }

        // check if meeting duration is entered
        if (durationHoursSpinner.getSelectedItemPosition() == 0
                && durationMinutesSpinner.getSelectedItemPosition() == 0) {
            // Position 0 in both spinners means a zero-length meeting, which is rejected before
            // any field of meeting is written.
            errorReporter.showError(getString(R.string.invalid_duration));
            return;
        }

        if (!invalid) {
            meeting.subject = subject;
            meeting.agenda = agenda;
            meeting.managerInvited = managerInvitedBox.isChecked();
            meeting.memberInvited = memberInvitedBox.isChecked();
            meeting.minutes = Html.toHtml(minutesInput.getText());
            // End time is the start, plus the hour spinner position in hours, plus the minute
            // spinner position times 15 minutes; positions 1 and 2 on a 10:00 start give an end of
            // 11:30.
            meeting.meetingEnd = meeting.meetingOn;
            if (durationHoursSpinner.getSelectedItemPosition() != 0) {
                meeting.meetingEnd = DateUtils2.addHours(meeting.meetingEnd, durationHoursSpinner.getSelectedItemPosition());
            }
            if (durationMinutesSpinner.getSelectedItemPosition() != 0) {
                meeting.meetingEnd = DateUtils2.addMinutes(meeting.meetingEnd, durationMinutesSpinner.getSelectedItemPosition() * 15);
            }

            // create a list of new attachments
            newAttachments = new ArrayList<>();
            if (attachments != null && !attachments.isEmpty()) {
                for (PendingUpload attachment : attachments) {
                    // Only entries with no server id (id <= 0) and a local file are uploaded, so
                    // attachments loaded from the server are skipped.
                    if (attachment.id <= 0 && attachment.getFileToUpload() != null) {
                        newAttachments.add(attachment);
                    }
                }
            }

            // 1. get a cache id
            if (newAttachments.size() > 0) {
                // The cache is created first because each upload goes into it by id, and
                // submitMeeting sends that same id with the meeting.
                FileCacheService fcs = initState().retrofit.create(FileCacheService.class);
                Call<Long> cacheIdCall = fcs.createFileCache();
                new ApiCallback<Long>(cacheIdCall, initState(), this) {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        errorReporter.showError(errorMessage);
                    }

                    @Override
                    public void onSuccess(Long result) {
                        // 2. upload files
                        ContentResolver cr = getActivity().getContentResolver();
                        uploadPendingFiles(cr, result);
                    }
                };
            } else {
                // 3. save the meeting
                submitMeeting(0);
            }
        }
    }

    /**
     * Uses request code 8, which openAttachment also uses; storageWritePending tells the result
     * handler that the sheet download is the work waiting on the grant.
     */
    private void checkStoragePermissionAndDownloadSheet() {
        // check storage permission
        if (ContextCompat.checkSelfPermission(SocietyMeetingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            storageWritePending = true;
            ActivityCompat.requestPermissions(SocietyMeetingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            downloadAttendanceSheet();
        }
    }

    /**
     * Wraps each FileInfo returned by the server in a PendingUpload and appends it to attachments,
     * redrawing the list. It needs meeting.societyId and meeting.id, so loadMeeting calls it only
     * after storing the fetched meeting.
     */
    private void loadAttachments() {
        SocietyApi api = initState().retrofit.create(SocietyApi.class);
        Call<List<FileInfo>> call = api.listMeetingAttachments(meeting.societyId, meeting.id);
        new ApiCallback<List<FileInfo>>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                errorReporter.showError(errorMessage);
            }

            @Override
            public void onSuccess(List<FileInfo> result) {
                for (FileInfo file : result) {
                    PendingUpload pending = new PendingUpload(file);
                    attachments.add(pending);
                    renderAttachments();
                }
            }
        };
    }

    private void loadMeeting() {
        // A new meeting opens straight in edit mode with defaults: both invite boxes checked and
        // the society id taken from the intent.
        if (meetingId <= 0) {
            canManage = permissions.canManage();
            editMode = true;
            updateMenuVisibility();
            findViewById(R.id.admin_view).setVisibility(View.VISIBLE);

            // create a new meeting
            meeting = new SocietyMeeting();
            meeting.memberInvited = true;
            meeting.managerInvited = true;

            // default date and duration
            meeting.createdOn = new Date();
            // Default start is one hour after creation, and hour spinner position 1 gives a
            // default duration of one hour.
            meeting.meetingOn = DateUtils2.addHours(meeting.createdOn, 1);
            memberInvitedBox.setChecked(true);
            managerInvitedBox.setChecked(true);
            // For a Manager member, the manager invite box is locked in its checked state.
            if (permissions.memberType == SocietyMemberType.Manager) {
                managerInvitedBox.setEnabled(false);
            }
            durationHoursSpinner.setSelection(1);

            meeting.societyId = societyId;
            updateMeetingDateText();
            // Formatting listeners for the agenda are bound here for new meetings; existing
            // meetings bind them only when the edit menu item is chosen.
            keyboardHelper.bindListeners();
        } else {
            SocietyApi api = initState().retrofit.create(SocietyApi.class);
            Call<SocietyMeeting> call = api.getMeeting(societyId, meetingId);
            new ApiCallback<SocietyMeeting>(call, initState(), this) {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    errorReporter.showError(errorMessage);
                }

                @Override
                public void onSuccess(SocietyMeeting result) {
                    meeting = result;

                    // check if current user can manage the meeting
                    canManage = permissions.canManage();
                    // A Manager may manage only meetings they created, so canManage is cleared for
                    // any other creator even when permissions.canManage() returned true.
                    if (permissions.memberType == SocietyMemberType.Manager
                            && meeting.createdBy != SessionHelper.loadUser(SocietyMeetingActivity.this).id) {
                        canManage = false;
                    }

                    updateMenuVisibility();
                    findViewById(R.id.resident_view).setVisibility(View.VISIBLE);

                    // Translation is skipped only when meeting.lang matches the device language,
                    // ignoring case, and the minutes are empty or momLang matches as well. For
                    // example, an English meeting with French minutes on an English device is
                    // still translated. Otherwise the "translate_meeting" preference, default
                    // true, chooses between automatic translation and a tappable prompt.
                    String lang = Locale.getDefault().getLanguage();
                    if (meeting.lang != null && meeting.lang.compareToIgnoreCase(lang) == 0
                            && (meeting.minutes == null || meeting.minutes.isEmpty() || (meeting.momLang != null && meeting.momLang.compareToIgnoreCase(lang) == 0))) {
                        // no need to translate
                    } else {
                        boolean autoTranslate = PreferenceStore.getPreferences(SocietyMeetingActivity.this).getBoolean("translate_meeting", true);
                        if (autoTranslate) {
                            requestTranslation();
                        } else {
                            translateInfoText.setText(getString(R.string.manual_lang_to, Locale.getDefault().getDisplayLanguage()));
                            translateInfoText.setVisibility(View.VISIBLE);
                            translateInfoText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestTranslation();
                                }
                            });
                        }
                    }

                    if (permissions.memberType == SocietyMemberType.Manager) {
                        managerInvitedBox.setEnabled(false);
                    }

                    // editMode is still false here, so bindMeetingFields fills the read-only view;
                    // loadAttachments follows because it needs the fetched meeting.
                    bindMeetingFields();
                    loadAttachments();
                }
            };
        }
    }

    /**
     * Without write permission, the request goes out with code 8 and the attachment is parked in
     * pendingAttachment. Otherwise local files open directly through DocumentOpener, and server
     * files are downloaded from a URL built from the ids. For example, society 5, meeting 12 and
     * attachment 40 give /rest/societies/5/meetings/12/attachments/40.
     */
    private void openAttachment(PendingUpload attachment) {
        if (ContextCompat.checkSelfPermission(SocietyMeetingActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SocietyMeetingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            pendingAttachment = attachment;
        } else {
            if (attachment.getFileToUpload() != null) {
                DocumentOpener.openFile(this, attachment.getFileToUpload(), attachment.contentType);
            } else {
                String fileName = attachment.fileName;
                String fileUrl = "/rest/societies/" + societyId + "/meetings/" + meeting.id
                        + "/attachments/" + attachment.id;
                DialogUtils.downloadFile(this, initState(), errorReporter, fileUrl, fileName,
                        "Meeting file #" + attachment.id);
            }
        }
    }

    /**
     * Returns early until onCreateOptionsMenu has stored menu, and changes items only for a user
     * who can manage. Such a user sees save and add-attachment in edit mode and edit otherwise;
     * reminder, download and cancel are shown only for saved meetings (meetingId > 0).
     */
    private void updateMenuVisibility() {
        if (menu == null) {
            return;
        }
        if (canManage) {
            if (editMode) {
                menu.findItem(R.id.action_save).setVisible(true);
                menu.findItem(R.id.action_edit).setVisible(false);
                menu.findItem(R.id.action_add_attachment).setVisible(true);
            } else {
                menu.findItem(R.id.action_save).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(true);
            }
            if (meetingId > 0) {
                menu.findItem(R.id.action_send_reminder).setVisible(true);
                menu.findItem(R.id.action_download).setVisible(true);
                menu.findItem(R.id.action_delete).setVisible(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 8 can serve both an attachment open and a sheet download, so both pending values
        // are checked and each is cleared as its work starts.
        if (requestCode == 8) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingAttachment != null) {
                    openAttachment(pendingAttachment);
                    pendingAttachment = null;
                }
                if (storageWritePending) {
                    storageWritePending = false;
                    downloadAttendanceSheet();
                }
            }
        } else if (requestCode == 7) {
            // Code 7 is the read-storage request from the add-attachment menu item.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // read permission granted. show the select file dialog now.
                FilePicker.startFilePicker(this, true);
            }
        }
    }

    /**
     * Removes the entry by row position and redraws, so the positions captured by the remaining
     * rows match the list again.
     */
    private void removeAttachment(int position) {
        attachments.remove(position);
        renderAttachments();
    }

    /**
     * Rebuilds every row from attachments each time it is called. Each row captures its position
     * p, which the remove button and the row click use as an index into attachments.
     */
    private void renderAttachments() {
        LayoutInflater inflater = getLayoutInflater();
        attachmentList.removeAllViews();
        int position = 0;
        for (final PendingUpload attachment : attachments) {
            final int p = position;
            View attachmentView = inflater.inflate(R.layout.linear_attachment_list_item, attachmentList, false);
            ImageView removeAttach = attachmentView.findViewById(R.id.removeAttachment);
            ImageView fileTypeImage = attachmentView.findViewById(R.id.fileTypeImage);

            // The icon is picked from the file name through DialogUtils.fileTypeIcon and loaded
            // into the row's image view.
            RequestManagers.forFragmentActivity(this).load(DialogUtils.fileTypeIcon(attachment.fileName)).into(fileTypeImage);

            // The remove button appears only for a managing user in edit mode, and only on files
            // not yet on the server (id <= 0).
            if (!canManage || !editMode || attachment.id > 0) {
                removeAttach.setVisibility(View.GONE);
            } else {
                removeAttach.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeAttachment(p);
                    }
                });
            }
            TextView fileNameField = attachmentView.findViewById(R.id.fileName);
            fileNameField.setText(attachment.fileName);

            attachmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAttachment(attachments.get(p));
                }
            });

            attachmentList.addView(attachmentView);
            position++;
        }
    }

    /**
     * Sets the counter to the number of new attachments, then opens each file and uploads it into
     * the cache. A file that cannot be opened, either from FileNotFoundException or a null stream,
     * shows an error and is taken off the count. Each upload closes its stream in both callbacks,
     * ignoring close failures, and decrements the counter. Only a success that brings the counter
     * to zero calls submitMeeting; with three files the count goes 3, 2, 1, 0, and the third
     * success submits.
     */
    private void uploadPendingFiles(final ContentResolver cr, final long cacheId) {
        pendingUploads.set(newAttachments.size());
        FileCacheService fcs = initState().retrofit.create(FileCacheService.class);
        for (final PendingUpload attachment: newAttachments) {
            InputStream is = null;
            try {
                is = cr.openInputStream(attachment.getFileToUpload());
            } catch (FileNotFoundException e) {
                errorReporter.showError("Cannot read the file: " + attachment.fileName);
                pendingUploads.decrementAndGet();
                continue;
            }
            if (is == null) {
                errorReporter.showError("Cannot read the file: " + attachment.fileName);
                pendingUploads.decrementAndGet();
                continue;
            }
            // A final copy of the stream lets both anonymous callbacks close it when the upload
            // ends.
            final InputStream stream = is;
            Call<FileInfo> uploadCall = fcs.uploadAttachment(cacheId,
                    FileUtils.streamPart(attachment.fileName, stream, attachment.contentType));
            new ApiCallback<FileInfo>(uploadCall, initState(), this) {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        // ignore
                    }
                    pendingUploads.decrementAndGet();
                    errorReporter.showError(errorMessage);
                }

                @Override
                public void onSuccess(FileInfo result) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        // ignore
                    }
                    if (pendingUploads.decrementAndGet() == 0) {
                        submitMeeting(cacheId);
                    }
                }
            };
        }
    }

    /**
     * cacheId is 0 when no new files were uploaded. On success the returned meeting and its id are
     * stored, a local "action" broadcast with code 32 is sent, and the activity finishes.
     */
    private void submitMeeting(long cacheId) {
        SocietyApi api = initState().retrofit.create(SocietyApi.class);
        Call<SocietyMeeting> call = api.updateMeeting(meeting.societyId, meeting, cacheId);
        new ApiCallback<SocietyMeeting>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                errorReporter.showError(errorMessage);
            }

            @Override
            public void onSuccess(SocietyMeeting result) {
                meeting = result;
                meetingId = meeting.id;
                Intent intent = new Intent("action");
                intent.putExtra("code", 32);
                LocalBroadcastManager.getInstance(SocietyMeetingActivity.this).sendBroadcast(intent);
                finish();
            }
        };
    }

    /**
     * Inverse of the end-time calculation in saveMeeting: whole hours select the hour position and
     * the leftover minutes select quarter-hour steps. For example, 105 minutes selects positions 1
     * and 3 (45 / 15), and 50 minutes selects 0 and 3 because integer division drops the last 5
     * minutes.
     */
    private void applyDurationSelection() {
        long diffMinutes = (meeting.meetingEnd.getTime() - meeting.meetingOn.getTime()) / 1000 / 60;
        int hours = (int)(diffMinutes / 60);
        int minutes = (int)(diffMinutes % 60) / 15;

        durationHoursSpinner.setSelection(hours);
        durationMinutesSpinner.setSelection(minutes);
    }

    private void updateMeetingDateText() {
        // Uses a medium date and a short time in the default locale, so the field shows both the
        // day and the time of meetingOn.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        dateInput.setText(df.format(meeting.meetingOn));
    }

    /**
     * Switches the read-only subject, agenda and minutes between the translated copy and the
     * original. The info line text changes with it, so the same line works as the toggle.
     */
    private void updateTranslationText() {
        if (showTranslated) {
            translateInfoText.setText(getString(R.string.translated_meeting, Locale.getDefault().getDisplayLanguage()));
            subjectText.setText(translatedMeeting.subject);
            agendaText.setText(DialogUtils.fromHtml(translatedMeeting.agenda));
            minutesText.setText(DialogUtils.fromHtml(translatedMeeting.minutes));
        } else {
            translateInfoText.setText(getString(R.string.manual_lang_to, Locale.getDefault().getDisplayLanguage()));
            subjectText.setText(meeting.subject);
            agendaText.setText(DialogUtils.fromHtml(meeting.agenda));
            minutesText.setText(DialogUtils.fromHtml(meeting.minutes));
        }
    }

    /**
     * Opens on the current hour and minute of meetingOn, in 12-hour mode because is24HourView is
     * false. The picked values replace only the hour and minute, keeping the date chosen earlier.
     */
    private void showTimePicker() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(meeting.meetingOn);

        TimePickerDialog timePicker = new TimePickerDialog(getActivity(),
                R.style.DialogTheme,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        Calendar now = Calendar.getInstance();
                        now.setTime(meeting.meetingOn);
                        now.set(Calendar.HOUR_OF_DAY, hour);
                        now.set(Calendar.MINUTE, minute);
                        meeting.meetingOn = now.getTime();
                        updateMeetingDateText();
                    }
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
        timePicker.show();
    }

    private void bindMeetingFields() {
        // In edit mode the inputs and spinners are filled from meeting; otherwise the read-only
        // resident views are.
        if (editMode) {
            subjectInput.setText(meeting.subject);
            minutesInput.setText(DialogUtils.fromHtml(meeting.minutes));
            managerInvitedBox.setChecked(meeting.managerInvited);
            memberInvitedBox.setChecked(meeting.memberInvited);
            agendaInput.setText(DialogUtils.fromHtml(meeting.agenda));

            updateMeetingDateText();
            applyDurationSelection();
        } else {
            subjectText.setText(meeting.subject);
            java.text.DateFormat dateFormat = java.text.SimpleDateFormat.getDateInstance();
            dateText.setText(getString(R.string.date_colon_arg, dateFormat.format(meeting.meetingOn)));

            java.text.DateFormat timeFormat = java.text.SimpleDateFormat.getTimeInstance(java.text.SimpleDateFormat.SHORT);
            timeText.setText(getString(R.string.time_with_colon, timeFormat.format(meeting.meetingOn)));

            // With no minutes, both the minutes text and its label are hidden.
            if (meeting.minutes == null || meeting.minutes.isEmpty()) {
                minutesText.setVisibility(View.GONE);
                minutesLabel.setVisibility(View.GONE);
            } else {
                minutesText.setText(DialogUtils.fromHtml(meeting.minutes));
            }

            // Attendee text comes from the two flags: neither gives admin only, managers only,
            // members without managers, or everyone when both are set.
            if (!meeting.managerInvited && !meeting.memberInvited) {
                attendeesText.setText(R.string.meeting_admin_only);
            } else if (!meeting.memberInvited) {
                attendeesText.setText(R.string.meeting_managers);
            } else if (!meeting.managerInvited) {
                attendeesText.setText(R.string.meeting_admin_n_memebrs);
            } else {
                attendeesText.setText(R.string.meeting_all);
            }

            agendaText.setText(DialogUtils.fromHtml(meeting.agenda));

            // Shows the full minute remainder, not quarter steps. For example, 90 minutes reads as
            // the prefix, "1", the hour word, "30" and the minute word, and a zero-length meeting
            // shows only the prefix.
            long diffMinutes = (meeting.meetingEnd.getTime() - meeting.meetingOn.getTime()) / 1000 / 60;
            int hours = (int)(diffMinutes / 60);
            int minutes = (int)(diffMinutes % 60);

            String durationString = getString(R.string.duration_prefix) + " ";
            if (hours > 0) {
                durationString += hours + " " + getString(R.string.hour_small) + " ";
            }
            if (minutes > 0) {
                durationString += minutes + " " + getString(R.string.minute_small) + " ";
            }
            durationText.setText(durationString);
        }
    }

    /**
     * Shows a status line and asks the server to translate the meeting into the device language
     * code. Error code 500038 hides the line, and any other error shows the no-translation text.
     * On success the translated copy is displayed and the info line becomes a toggle back to the
     * original.
     */
    private void requestTranslation() {
        translateInfoText.setText(getString(R.string.lang_to, Locale.getDefault().getDisplayLanguage()));
        translateInfoText.setVisibility(View.VISIBLE);
        String lang = Locale.getDefault().getLanguage();

        SocietyApi api = initState().retrofit.create(SocietyApi.class);
        Call<SocietyMeeting> call = api.translateMeeting(meeting.societyId, meeting.id, lang);
        new ApiCallback<SocietyMeeting>(call, initState(), null) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == 500038) {
                    translateInfoText.setVisibility(View.GONE);
                } else {
                    translateInfoText.setText(R.string.no_translate);
                }
            }

            @Override
            public void onSuccess(SocietyMeeting result) {
                translatedMeeting = result;
                showTranslated = true;
                updateTranslationText();

                translateInfoText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTranslated = !showTranslated;
                        updateTranslationText();
                    }
                });
            }
        };
    }

    /**
     * Moves focus to the subject field, then runs saveMeeting 500 ms later through a Handler on
     * the current thread's looper.
     */
    private void scheduleSave() {
        subjectInput.requestFocus();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveMeeting();
            }
        }, 500);
    }

    /**
     * After the user acknowledges the irreversible-action dialog, an ApiTask runs on the meeting's
     * relative path. On success it sends the same code 32 broadcast as a save and finishes.
     */
    private void confirmCancelMeeting() {
        DialogUtils.showMessageDialog(this, getString(R.string.cancel_meeting), getString(R.string.irreversible_action), true, new DialogUtils.MessageListener() {
            @Override
            public void onAcknowledged() {
                String path = "rest/societies/" + societyId + "/meetings/" + meetingId;
                new ApiTask(path, initState(), SocietyMeetingActivity.this) {
                    @Override
                    protected void onError(int errorCode, String errorMessage) {
                        errorReporter.showError(errorMessage);
                    }

                    @Override
                    protected void onSuccess() {
                        Intent intent = new Intent("action");
                        intent.putExtra("code", 32);
                        LocalBroadcastManager.getInstance(SocietyMeetingActivity.this).sendBroadcast(intent);
                        finish();
                    }
                };
            }
        });
    }

    /**
     * Names the file after the meeting id, so meeting 12 downloads as attendance_sheet_12.pdf, and
     * reuses the DialogUtils.downloadFile path used for attachments.
     */
    private void downloadAttendanceSheet() {
        String fileName = "attendance_sheet_" + meetingId + ".pdf";
        String fileUrl = "/rest/societies/" + societyId + "/meetings/" + meetingId + "/attendance/sheet";
        DialogUtils.downloadFile(this, initState(), errorReporter, fileUrl, fileName, "Meeting Attendance Sheet");
    }
}
