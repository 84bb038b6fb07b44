/*
 * Lets a society member read a notice, and lets a user with notice-management permission create,
 * edit, save as draft, publish, duplicate or delete one, with file attachments and a chosen
 * audience. onCreate reads the notice and society ids from the intent. loadNotice either builds a
 * blank notice or fetches one, and refreshNoticeView then picks the read-only resident view, the
 * draft editor or the new-notice editor and sets the menu items. Saving goes from saveDraft or
 * saveAndPublish into saveNotice, which validates and uploads any locally picked files into a
 * server file cache, one call per file; saveNoticeToServer then creates or updates the notice.
 * Storage permission requests park the wanted action in pending fields that
 * onRequestPermissionsResult replays, and opening, saving and deleting a notice are announced
 * through local broadcasts with the action "action".
 */
package com.branenex.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.branenex.model.Apartment;
import com.branenex.model.FileInfo;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyNotice;
import com.branenex.model.User;

import app.api.ApiCallback;
import app.api.DocumentOpener;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.NoticeApi;
import app.api.PendingUpload;
import app.api.FilePicker;

import feedback.FeedbackDialog;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;

/**
 * Listens for clicks on the recipient choices, the TO label and the translation line; every branch
 * of onClick touches notice, so clicks are ignored until the notice exists.
 */
public class SocietyNoticeActivity extends BaseActivity implements View.OnClickListener {

    private EditText subjectInput;
    private EditText messageInput;
    private CheckBox importantCheck;
    /**
     * Cleared and rebuilt by refreshAttachmentViews, with one inflated row for each entry in
     * attachments.
     */
    private LinearLayout attachmentList;

    private TextView residentDateText;
    private TextView residentSubjectText;
    private TextView residentMessageText;
    /**
     * Shown only for a saved notice that is not yet published.
     */
    private View draftInfoView;
    /**
     * Works as both a status line and a button: its text and click listener change between
     * offering a translation, showing progress, and toggling between original and translated text.
     */
    private TextView translateInfoText;
    private TextView toLabelText;

    private Menu optionsMenu;
    /**
     * Formatting helper bound to messageInput; its listeners are bound only when an editor view is
     * shown.
     */
    private TextFormatToolbar messageHelper;
    private SocietyNotice notice;
    /**
     * Set by loadTranslation and read by showNoticeText only while showingTranslation is true.
     */
    private SocietyNotice translatedNotice;
    /**
     * Holds both server attachments wrapped from FileInfo and files picked on the device; entries
     * whose getFileToUpload is non-null are treated as local files. Row click handlers index into
     * this list by position.
     */
    private List<PendingUpload> attachments;
    /**
     * Rebuilt by each saveNotice from the entries with an id of zero or less that still have a
     * local file; uploadNewAttachments iterates it.
     */
    private List<PendingUpload> newAttachments;
    /**
     * Counts uploads not yet finished. It is set to the size of newAttachments and decremented
     * once per file on every path, so the callback that brings it to zero decides whether the
     * notice is saved.
     */
    private AtomicInteger pendingUploads;
    /**
     * Reset at the start of each upload round; any unreadable file or failed upload sets it and
     * stops the final save.
     */
    private boolean uploadFailed;
    /**
     * Actions waiting for the storage write permission. All three requests use code 8, so
     * onRequestPermissionsResult runs whichever of these is set.
     */
    private PendingUpload pendingAttachment;
    private boolean pendingDownload;
    private boolean pendingReadReport;
    private boolean showingTranslation;

    private Toolbar toolbar;
    private View addRecipientToolbar;
    private View noticeContent;
    private View hiddenFocusView;

    /**
     * Zero from the intent for a new or duplicated notice; it is replaced with the server id after
     * a successful save.
     */
    private long noticeId;
    private long societyId;

    /**
     * Computed once in onCreate and sent with the save broadcast, so it stays true even after a
     * new notice's first draft save.
     */
    private boolean isNew;
    /**
     * True while a published notice is shown read-only. It hides the attachment remove buttons,
     * blocks the recipient picker and swaps save for edit in the menu.
     */
    private boolean viewMode;
    private boolean canManageNotices;

    protected ErrorHandler errorHandler;

    /**
     * Back is consumed in steps: an open recipient picker closes first, then a shown error, and
     * only after that does the screen close.
     */
    @Override
    public void onBackPressed() {
        if (addRecipientToolbar.getVisibility() == View.VISIBLE) {
            hideRecipientPicker();
        } else {
            if (errorHandler.hideIfShown()) return;
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_notice);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        subjectInput = (EditText) findViewById(R.id.notice_subject);
        messageInput = (EditText) findViewById(R.id.notice_message);
        importantCheck = (CheckBox) findViewById(R.id.important);
        attachmentList = (LinearLayout) findViewById(R.id.attachmentList);
        residentSubjectText = (TextView) findViewById(R.id.resident_subject);
        residentMessageText = (TextView) findViewById(R.id.resident_message);
        residentDateText = (TextView) findViewById(R.id.resident_date);
        draftInfoView = findViewById(R.id.draft_info);
        translateInfoText = (TextView) findViewById(R.id.translate_info);
        toLabelText = (TextView) findViewById(R.id.toLabel);
        addRecipientToolbar = findViewById(R.id.addRecipientToolbar);
        noticeContent = findViewById(R.id.noticeContent);
        hiddenFocusView = findViewById(R.id.hiddenFocus);
        errorHandler = new ErrorHandler(this);

        messageHelper = new TextFormatToolbar(this, messageInput);
        attachments = new ArrayList<>();

        // The feedback prompt is shown only for a logged-in user. Any exception while building or
        // showing it is swallowed, so the screen still opens.
        User u = SessionHelper.loadUser(this);
        if (u != null) {
            try {
                new FeedbackDialog.Builder(this).setThreshold(8).setMessage(getString(R.string.feedback_request, u.name))
                        .setFeedbackUri(Uri.parse("mailto:support@mail.example")).build().show();
            } catch (Exception ignore) {
            }
        }

        // A noticeId of zero means a new notice. createFrom carries the id of a notice whose
        // subject and message are copied into the new one, as the duplicate menu action sets up.
        Intent intent = getIntent();
        pendingUploads = new AtomicInteger();
        noticeId = intent.getLongExtra("noticeId", 0);
        societyId = intent.getLongExtra("societyId", 0);
        long createFrom = intent.getLongExtra("createFrom", 0);

        if (noticeId != 0) {
            setTitle(getString(R.string.view_notice));
            // Announces the opened notice to local receivers with code 15 and its id.
            Intent resetIntent = new Intent("action");
            resetIntent.putExtra("code", 15);
            resetIntent.putExtra("noticeId", noticeId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resetIntent);
        }

        // For a new notice, loadNotice builds the blank notice and refreshes the views
        // synchronously. For an existing one, it returns before the fetch completes, so notice can
        // still be null when clicks arrive.
        loadNotice();

        // Derived after loadNotice; a new notice opens with the recipient picker already shown.
        isNew = noticeId <= 0;
        if (isNew) {
            showRecipientPicker();
        }

        toLabelText.setOnClickListener(this);
        findViewById(R.id.allMembers).setOnClickListener(this);
        findViewById(R.id.allManagers).setOnClickListener(this);
        findViewById(R.id.flatOwners).setOnClickListener(this);
        findViewById(R.id.allTenants).setOnClickListener(this);
        findViewById(R.id.selectBlock).setOnClickListener(this);
        findViewById(R.id.selectFlat).setOnClickListener(this);

        // Only the subject and message are copied from the source notice; target, importance and
        // attachments keep the blank notice's values.
        if (createFrom > 0) {
            NoticeApi noticeApi = initState().retrofit.create(NoticeApi.class);
            Call<SocietyNotice> call = noticeApi.getNotice(societyId, createFrom);
            new ApiCallback<SocietyNotice>(call, initState(), this) {
                @Override
                public void onSuccess(SocietyNotice result) {
                    subjectInput.setText(result.subject);
                    messageInput.setText(DialogUtils.fromHtml(result.message));
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    errorHandler.showError(errorMessage);
                }
            };
        }
    }

    /**
     * Chooses the layout from the loaded notice: a saved draft opens straight in the editor with
     * the draft banner, a published notice in the read-only resident view, and a new notice in the
     * admin editor.
     */
    private void refreshNoticeView() {
        updateTargetLabel();

        // Permissions are read for this society on each refresh. updateMenuVisibility does nothing
        // until onCreateOptionsMenu has stored the menu, and it is called again from there.
        canManageNotices = SessionHelper.getPermissions(this, societyId).permissions.canManageNotices();
        updateMenuVisibility();
        populateFields();

        if (notice.id > 0) {
            if (!notice.published) {
                enterEditMode();
                draftInfoView.setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.resident_view).setVisibility(View.VISIBLE);
                viewMode = true;
                updateMenuVisibility();


                String lang = Locale.getDefault().getLanguage();
                // A translation is considered only when the notice's language is unknown or
                // differs from the device language, compared case-insensitively. For example,
                // notice lang "EN" on an "en" device needs none.
                if (notice.lang == null || notice.lang.compareToIgnoreCase(lang) != 0) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    // When the preference is unset or true, the translation is fetched at once.
                    // Otherwise the info line offers it, and a tap reaches loadTranslation through
                    // onClick.
                    boolean translate = pref.getBoolean("translate_notice", true);
                    if (translate) {
                        loadTranslation();
                    }
                    else {
                        String language = Locale.getDefault().getDisplayLanguage();
                        translateInfoText.setText(getString(R.string.manual_lang_to, language));
                        translateInfoText.setVisibility(View.VISIBLE);
                        translateInfoText.setOnClickListener(this);
                    }
                }
            }
        }
        else {
            findViewById(R.id.admin_view).setVisibility(View.VISIBLE);
            messageHelper.bindListeners();
        }
    }

    private void updateTargetLabel() {
        // Unknown target types give an empty description, so the label then reads just "TO: ".
        toLabelText.setText("TO: " + describeTarget(notice));
    }

    /**
     * Each row captures its list position. removeAttachment and every other change to the list
     * rebuild all rows, which keeps those positions aligned with attachments.
     */
    private void refreshAttachmentViews() {
        LayoutInflater inflater = getLayoutInflater();
        attachmentList.removeAllViews();
        int index = 0;

        for (final PendingUpload attachment : this.attachments) {
            View v = inflater.inflate(R.layout.linear_attachment_list_item, attachmentList, false);
            final ImageView removeButton = (ImageView) v.findViewById(R.id.removeAttachment);
            ImageView imageView = (ImageView) v.findViewById(R.id.fileTypeImage);
            RequestManagers.forFragmentActivity(this).load(DialogUtils.fileTypeIcon(attachment.fileName)).into(imageView);

            // Remove buttons are shown only to managers outside read-only mode; everyone else gets
            // the button hidden but can still open the file.
            if (canManageNotices && !viewMode) {
                final int i = index;
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeAttachment(i);
                    }
                });
            }
            else {
                removeButton.setVisibility(View.GONE);
            }

            ((TextView) v.findViewById(R.id.fileName)).setText(attachment.fileName);
            final int i = index;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is looked up at click time through the captured position.
                    openAttachment(attachments.get(i));
                }
            });

            attachmentList.addView(v);
            index++;
        }
    }

    /**
     * Swaps the resident subject and message between the original and the translation, and sets
     * the info line to the matching prompt. Neither branch adds the important prefix that
     * populateFields puts on the subject.
     */
    private void showNoticeText() {
        if (showingTranslation) {
            String language = Locale.getDefault().getDisplayLanguage();
            translateInfoText.setText(getString(R.string.translated_notice, language));
            residentMessageText.setText(DialogUtils.fromHtml(translatedNotice.message));
            residentSubjectText.setText(translatedNotice.subject);
        }
        else {
            String language = Locale.getDefault().getDisplayLanguage();
            translateInfoText.setText(getString(R.string.manual_lang_to, language));
            residentMessageText.setText(DialogUtils.fromHtml(notice.message));
            residentSubjectText.setText(notice.subject);
        }
    }

    /**
     * Shows a progress text first, then asks the server for this notice in the device's language
     * code.
     */
    private void loadTranslation() {
        translateInfoText.setText(getString(R.string.lang_to, Locale.getDefault().getDisplayLanguage()));
        translateInfoText.setVisibility(View.VISIBLE);

        String lang = Locale.getDefault().getLanguage();
        NoticeApi api = initState().retrofit.create(NoticeApi.class);
        Call<SocietyNotice> call = api.getNoticeTranslation(societyId, notice.id, lang);
        new ApiCallback<SocietyNotice>(call, initState(), null) {
            @Override
            public void onSuccess(SocietyNotice result) {
                translatedNotice = result;
                // The result is applied only if the resident view is still showing, since
                // enterEditMode hides it. The info line's listener is then replaced with a toggle,
                // so later taps flip the text instead of fetching again.
                if (SocietyNoticeActivity.this.findViewById(R.id.resident_view).getVisibility() == View.VISIBLE) {
                    showingTranslation = true;
                    showNoticeText();
                    translateInfoText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showingTranslation = !showingTranslation;
                            showNoticeText();
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // One specific error code hides the info line entirely; any other error leaves it
                // visible with the no-translation text.
                if (errorCode == 500038) {
                    translateInfoText.setVisibility(View.GONE);
                }
                else {
                    translateInfoText.setText(R.string.no_translate);
                }
            }
        };
    }

    /**
     * Editor fields are filled only for managers. The resident view is filled only for a saved
     * notice (noticeId above zero), with the date in the default date style. Any unpublished
     * notice, new ones included, gets the draft subtitle.
     */
    private void populateFields() {
        if (canManageNotices) {
            subjectInput.setText(notice.subject);
            messageInput.setText(DialogUtils.fromHtml(notice.message));
            importantCheck.setChecked(notice.important);
        }

        if (noticeId > 0) {
            DateFormat df = SimpleDateFormat.getDateInstance();
            residentDateText.setText(getString(R.string.date_colon_arg, df.format(notice.modifiedDate)));
            if (notice.important) {
                residentSubjectText.setText(getString(R.string.important_prefix) + notice.subject);
            }
            else {
                residentSubjectText.setText(notice.subject);
            }

            residentMessageText.setText(DialogUtils.fromHtml(notice.message));
        }

        if (!notice.published) {
            toolbar.setSubtitle(R.string.draft);
        }
    }

    private void loadNotice() {
        if (noticeId <= 0) {
            // The blank notice has an empty subject and message, and targetType 0, which
            // describeTarget labels as all society members.
            this.notice = new SocietyNotice();
            this.notice.subject = "";
            this.notice.message = "";
            this.notice.societyId = societyId;
            this.notice.published = false;
            this.notice.targetType = 0;
            refreshNoticeView();
        }
        else {
            NoticeApi api = initState().retrofit.create(NoticeApi.class);
            Call<SocietyNotice> call = api.getNotice(societyId, noticeId);
            new ApiCallback<SocietyNotice>(call, initState(), this) {
                @Override
                public void onSuccess(SocietyNotice result) {
                    notice = result;

                    // An unread notice is marked read on the server without waiting, and the
                    // result is ignored by the empty success handler.
                    if (!notice.read) {
                        NoticeApi reportApi = initState().retrofit.create(NoticeApi.class);
                        Call<ResourceState> call = reportApi.markNoticeRead(societyId, noticeId, true);
                        new ApiCallback<ResourceState>(call, initState(), null) {
                            @Override
                            public void onSuccess(ResourceState result) {
                            }
                        };
                    }

                    // Attachments are fetched by a separate call; refreshNoticeView runs
                    // immediately and does not wait for them.
                    loadAttachments();
                    refreshNoticeView();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    errorHandler.showError(errorMessage);
                }
            };
        }
    }

    /**
     * Appends to attachments without clearing it, so a caller that reloads must clear the list
     * first, as saveNoticeToServer does. The rows are rebuilt after each added file, and an empty
     * result leaves the rows untouched.
     */
    private void loadAttachments() {
        NoticeApi api = initState().retrofit.create(NoticeApi.class);
        Call<List<FileInfo>> call = api.getNoticeAttachments(societyId, notice.id);
        new ApiCallback<List<FileInfo>>(call, initState(), this) {
            @Override
            public void onSuccess(List<FileInfo> result) {
                for (FileInfo f : result) {
                    PendingUpload attachment = new PendingUpload(f);
                    attachments.add(attachment);
                    refreshAttachmentViews();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                errorHandler.showError(errorMessage);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // notice is null until loadNotice's fetch succeeds, and every branch below dereferences
        // it.
        if (notice == null) {
            return;
        }
        int id = v.getId();

        // In read-only mode the label does not reopen the picker, so the audience of a published
        // notice can't be changed there.
        if (id == R.id.toLabel) {
            if (!viewMode) {
                showRecipientPicker();
            }
        }
        else if (id == R.id.allMembers) {
            // Each fixed audience sets targetType to the code that describeTarget labels, for
            // example 4 for admin and managers or 6 for tenants, then updates the label and closes
            // the picker. targetName and targetId are left as they were.
            notice.targetType = 0;
            updateTargetLabel();
            hideRecipientPicker();
        }
        else if (id == R.id.allManagers) {
            notice.targetType = 4;
            updateTargetLabel();
            hideRecipientPicker();
        }
        else if (id == R.id.flatOwners) {
            notice.targetType = 2;
            updateTargetLabel();
            hideRecipientPicker();
        }
        else if (id == R.id.allTenants) {
            notice.targetType = 6;
            updateTargetLabel();
            hideRecipientPicker();
        }
        else if (id == R.id.selectBlock) {
            // Block and flat choices open dialogs, and the picker closes only when a selection
            // comes back.
            showBlockPicker();
        }
        else if (id == R.id.selectFlat) {
            showFlatPicker();
        }
        else if (id == R.id.translate_info) {
            // Reached only while this activity is still the info line's click listener, which is
            // until a translation arrives.
            loadTranslation();
        }
    }

    /**
     * The validator has marked the empty field; the message also says why nothing was saved when
     * that field is out of sight.
     */
    private void onValidationFailed() {
        errorHandler.showError(getString(R.string.error_field_required));
    }

    /**
     * Validates the form, copies it into notice, and then either uploads new files first or saves
     * directly with a file cache id of zero.
     */
    private void saveNotice() {
        boolean error = false;
        String subject = subjectInput.getText().toString();
        // The message is stored as HTML produced from the styled text, which is why it is read
        // back with fromHtml.
        String message = Html.toHtml(messageInput.getText());

        // Both checks share one try, so an empty subject skips the message check. requireNotEmpty
        // is given the field to mark along with the error text.
        try {
            InputValidator.requireNotEmpty(subject, subjectInput, getString(R.string.error_field_required));
            InputValidator.requireNotEmpty(message, messageInput, getString(R.string.error_field_required));
        }
        catch (AppException e) {
            onValidationFailed();
            error = true;
        }

        if (!error) {
            notice.subject = subject;
            notice.message = message;
            notice.important = importantCheck.isChecked();

            newAttachments = new ArrayList<>();
            if (attachments != null && !attachments.isEmpty()) {
                for (PendingUpload attachment : attachments) {
                    // Only picked files that the server does not hold yet are uploaded. For
                    // example, attachments with ids 12 and 0, where the id-0 entry has a local
                    // Uri, give one upload.
                    if (attachment.id <= 0 && attachment.getFileToUpload() != null) {
                        newAttachments.add(attachment);
                    }
                }
            }

            if (newAttachments.size() > 0) {
                // A server file cache is created first. Its id is sent with every upload and then
                // passed to saveNoticeToServer.
                FileCacheService fileCacheService = initState().retrofit.create(FileCacheService.class);
                Call<Long> call = fileCacheService.createFileCache();
                new ApiCallback<Long>(call, initState(), this) {
                    @Override
                    public void onSuccess(Long tmpFileId) {
                        ContentResolver cr = getActivity().getContentResolver();
                        uploadNewAttachments(cr, tmpFileId);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        errorHandler.showError(errorMessage);
                    }
                };
            }
            else {
                saveNoticeToServer(0);
            }
        }
    }

    /**
     * Worked example with three files: the counter is set to 3. If the second can't be opened, the
     * counter drops to 2 and the flag is set. When the other two succeed, the counter reaches 0,
     * but the set flag stops the save and only the error is shown.
     */
    private void uploadNewAttachments(final ContentResolver contentResolver, final long tmpFileId) {
        pendingUploads.set(newAttachments.size());
        uploadFailed = false;
        final FileCacheService fileCacheService = initState().retrofit.create(FileCacheService.class);

        for (final PendingUpload newAttachment : newAttachments) {
            final InputStream stream;
            try {
                // A missing file or a null stream is reported, counted as finished and skipped, so
                // the loop still sends the remaining files.
                stream = contentResolver.openInputStream(newAttachment.getFileToUpload());
            }
            catch (FileNotFoundException e) {
                errorHandler.showError("Cannot read the file: " + newAttachment.fileName);
                uploadFailed = true;
                pendingUploads.decrementAndGet();
                continue;
            }

            if (stream == null) {
                errorHandler.showError("Cannot read the file: " + newAttachment.fileName);
                uploadFailed = true;
                pendingUploads.decrementAndGet();
                continue;
            }

            Call<FileInfo> call = fileCacheService.uploadAttachment(tmpFileId,
                    FileUtils.streamPart(newAttachment.fileName, stream, newAttachment.contentType));

            new ApiCallback<FileInfo>(call, initState(), this) {
                @Override
                public void onSuccess(FileInfo fileInfo) {
                    try {
                        // The stream is closed on both outcomes, once the upload call has
                        // completed.
                        stream.close();
                    }
                    catch (Exception ignore) {
                    }

                    // Only the callback that brings the counter to zero, with no failure recorded,
                    // goes on to save.
                    if (pendingUploads.decrementAndGet() == 0 && !uploadFailed) {
                        saveNoticeToServer(tmpFileId);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    try {
                        stream.close();
                    }
                    catch (Exception ignore) {
                    }

                    // The failure is recorded before the decrement, so an upload finishing later
                    // and reaching zero sees it and does not save.
                    uploadFailed = true;
                    pendingUploads.decrementAndGet();
                    errorHandler.showError(errorMessage);
                }
            };
        }
    }

    /**
     * Creates the notice when it has no server id yet; otherwise it updates using the notice's own
     * societyId. tmpFileId is zero when no files were uploaded.
     */
    private void saveNoticeToServer(long tmpFileId) {
        NoticeApi noticeAPI = initState().retrofit.create(NoticeApi.class);
        Call<SocietyNotice> call;
        if (notice.id <= 0) {
            call = noticeAPI.createNotice(societyId, notice, tmpFileId);
        }
        else {
            call = noticeAPI.updateNotice(notice.societyId, notice, tmpFileId);
        }

        new ApiCallback<SocietyNotice>(call, initState(), this) {
            @Override
            public void onSuccess(SocietyNotice result) {
                // The server's copy replaces the local notice, so published, id and attachments
                // now come from the response.
                notice = result;
                noticeId = notice.id;

                // Announces the save to local receivers with code 14, the notice id and whether
                // the screen started as a new notice.
                Intent intent = new Intent("action");
                intent.putExtra("code", 14);
                intent.putExtra("noticeId", notice.id);
                intent.putExtra("isNew", isNew);

                LocalBroadcastManager.getInstance(SocietyNoticeActivity.this).sendBroadcast(intent);

                // A published notice closes the screen. A draft stays open: delete is shown, a
                // toast confirms the save, and the attachment list is cleared and fetched again
                // from the server.
                if (notice.published) {
                    finish();
                }
                else {
                    optionsMenu.findItem(R.id.action_delete).setVisible(true);
                    Toast.makeText(SocietyNoticeActivity.this, R.string.draft_saved, Toast.LENGTH_SHORT).show();
                    attachments.clear();
                    refreshAttachmentViews();
                    loadAttachments();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                errorHandler.showError(errorMessage);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_society_notice_detail, menu);
        // Stored so that updateMenuVisibility and saveNoticeToServer can toggle items later; the
        // refresh may have run before the menu existed.
        optionsMenu = menu;
        updateMenuVisibility();
        return true;
    }

    /**
     * Turns items on or off only for managers; everyone else keeps the menu resource's defaults.
     * For example, a published notice in read-only mode shows download, delete, duplicate, read
     * report and edit, and hides save and save draft.
     */
    private void updateMenuVisibility() {
        if (optionsMenu == null || notice == null) {
            return;
        }

        if (canManageNotices) {
            optionsMenu.findItem(R.id.action_save_draft).setVisible(!notice.published);

            // A new notice offers save and attachments only, since download, delete and the report
            // need a server id.
            if (noticeId <= 0) {
                optionsMenu.findItem(R.id.action_save).setVisible(true);
                optionsMenu.findItem(R.id.action_add_attachment).setVisible(true);
            }
            else {
                optionsMenu.findItem(R.id.action_download).setVisible(true);
                optionsMenu.findItem(R.id.action_delete).setVisible(true);
                optionsMenu.findItem(R.id.action_duplicate).setVisible(true);

                if (notice.published) {
                    optionsMenu.findItem(R.id.action_read_report).setVisible(true);
                }

                // notice is already saved
                if (viewMode) {
                    optionsMenu.findItem(R.id.action_edit).setVisible(true);
                    optionsMenu.findItem(R.id.action_save).setVisible(false);
                }
                else {
                    optionsMenu.findItem(R.id.action_edit).setVisible(false);
                    optionsMenu.findItem(R.id.action_save).setVisible(true);
                    optionsMenu.findItem(R.id.action_add_attachment).setVisible(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            enterEditMode();
            return true;
        }

        if (id == R.id.action_save_draft) {
            saveDraft();
            return true;
        }

        if (id == R.id.action_save) {
            saveAndPublish();
            return true;
        }

        if (id == R.id.action_add_attachment) {
            // Picking files needs the read permission. Request code 7 makes
            // onRequestPermissionsResult start the picker once it is granted.
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 7);
            }
            else {
                FilePicker.startFilePicker(this, true);
            }
            return true;
        }

        if (id == R.id.action_delete) {
            DialogUtils.showMessageDialog(this, getString(R.string.delete_notice),
                    getString(R.string.irreversible_action), true, new DialogUtils.MessageListener() {
                        @Override
                        public void onAcknowledged() {
                            // Runs only after the user confirms the irreversible-action dialog,
                            // and deletes through the REST path for this society and notice.
                            String restUrl = "rest/societies/" + societyId + "/notices/" + noticeId;
                            new ApiTask(restUrl, initState(), SocietyNoticeActivity.this) {
                                @Override
                                protected void onSuccess() {
                                    Toast.makeText(SocietyNoticeActivity.this, R.string.notice_deleted, Toast.LENGTH_SHORT).show();

                                    // Sends the same code 14 broadcast as a save, with the id but
                                    // no isNew extra, and then closes the screen.
                                    Intent intent = new Intent("action");
                                    intent.putExtra("code", 14);
                                    intent.putExtra("noticeId", notice.id);
                                    LocalBroadcastManager.getInstance(SocietyNoticeActivity.this).sendBroadcast(intent);
                                    finish();
                                }

                                @Override
                                protected void onError(int errorCode, String errorMessage) {
                                    errorHandler.showError(errorMessage);
                                }
                            };
                        }
                    });
            return true;
        }

        if (id == R.id.action_download) {
            downloadWithPermission();
            return true;
        }

        if (id == R.id.action_duplicate) {
            // Opens a fresh screen with createFrom set and no noticeId, so it starts as a new
            // notice prefilled from this one; this screen then closes.
            Intent intent = new Intent(this, SocietyNoticeActivity.class);
            intent.putExtra("createFrom", noticeId);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
            finish();
            return true;
        }

        if (id == R.id.action_read_report) {
            readReportWithPermission();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilding the rows here makes the remove buttons appear for managers, now that viewMode is
     * false.
     */
    private void enterEditMode() {
        viewMode = false;
        updateMenuVisibility();
        findViewById(R.id.resident_view).setVisibility(View.GONE);
        findViewById(R.id.admin_view).setVisibility(View.VISIBLE);
        messageHelper.bindListeners();
        refreshAttachmentViews();
    }

    private void saveDraft() {
        // published is set before the delayed save, so saveNotice sends a draft. Focus moves to
        // the subject field, and saveNotice runs 500 ms later on this thread's looper.
        notice.published = false;
        subjectInput.requestFocus();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveNotice();
            }
        }, 500);
    }

    private void saveAndPublish() {
        subjectInput.requestFocus();
        // Same flow as saveDraft, but it marks the notice published, which makes
        // saveNoticeToServer close the screen on success.
        notice.published = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveNotice();
            }
        }, 500);
    }

    /**
     * Only the first grant result is checked, since each request asks for one permission. Code 8
     * replays every parked write-permission action in turn. The flags are cleared only on a grant,
     * so an action parked before a denial still runs after a later grant under the same code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 8) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingAttachment != null) {
                    openAttachment(pendingAttachment);
                    pendingAttachment = null;
                }

                if (pendingDownload) {
                    pendingDownload = false;
                    downloadNoticePdf();
                }

                if (pendingReadReport) {
                    pendingReadReport = false;
                    showReadReportTypes();
                }
            }
        }
        else if (requestCode == 7) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FilePicker.startFilePicker(this, true);
            }
        }
    }

    /**
     * Without write permission, the attachment is parked and opened after a grant. With it, a
     * picked file opens from its local Uri with its content type, and a server attachment
     * downloads from the notice's attachment path under its id.
     */
    private void openAttachment(PendingUpload attachment) {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 8);
            pendingAttachment = attachment;
        }
        else {
            if (attachment.getFileToUpload() != null) {
                String mimeType = attachment.contentType;
                DocumentOpener.openFile(this, attachment.getFileToUpload(), mimeType);
            }
            else {
                String fileName = attachment.fileName;
                String restUrl = "/rest/societies/" + societyId + "/notices/" + noticeId + "/attachments/" + attachment.id;
                DialogUtils.downloadFile(this, initState(), errorHandler, restUrl, fileName, "Notice file #" + attachment.id);
            }
        }
    }

    /**
     * Drops the entry at position. For a server attachment (id above zero), its id is also taken
     * out of the id list in notice that the next save sends; picked files live only in
     * attachments.
     */
    private void removeAttachment(int position) {
        FileInfo fileInfo = attachments.remove(position);

        if (fileInfo.id > 0) {
            // Server side attachment
            int index = -1;
            for (int i = 0; i < notice.attachments.size(); i++) {
                // Compares each stored id with fileInfo.id; remove(index) then deletes by
                // position. An id not found in the list leaves it unchanged.
                if (notice.attachments.get(i) == fileInfo.id) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                notice.attachments.remove(index);
            }
        }

        refreshAttachmentViews();
    }

    private void readReportWithPermission() {
        if (ContextCompat.checkSelfPermission(SocietyNoticeActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The flag is set so that a grant delivered through code 8 goes on to the report type
            // dialog.
            pendingReadReport = true;
            ActivityCompat.requestPermissions(SocietyNoticeActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 8);
        }
        else {
            showReadReportTypes();
        }
    }

    private void showReadReportTypes() {
        // The chosen type, file name suffix and email flag are handed to downloadReadReport.
        DialogUtils.showReportTypeDialog(this, "Select Type", null, false,
                new DialogUtils.ReportTypeListener() {
                    @Override
                    public void onReportTypeSelected(String type, String fileNameSuffix, boolean sendEmail) {
                        downloadReadReport(type, fileNameSuffix, sendEmail);
                    }
                });
    }

    private void downloadReadReport(String type, String fileNameSuffix, boolean sendEmail) {
        // The file is named notice_<id> plus the chosen suffix, and the type goes in the query
        // string of the report path.
        String fileName = "notice_" + noticeId + fileNameSuffix;
        String restUrl = "/rest/societies/" + societyId + "/notices/" + noticeId + "/read/report?type=" + type;
        DialogUtils.downloadFile(this, initState(), errorHandler, restUrl, fileName, "Notice Read Report");
    }

    private void downloadWithPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The flag is set so that a grant delivered through code 8 starts the PDF download.
            pendingDownload = true;
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 8);
        }
        else {
            downloadNoticePdf();
        }
    }

    private void downloadNoticePdf() {
        // Saved as notice_<id>.pdf, so notice 42 becomes notice_42.pdf.
        String fileName = "notice_" + noticeId + ".pdf";
        String restUrl = "/rest/societies/" + societyId + "/notices/" + noticeId + "/download";
        DialogUtils.downloadFile(this, initState(), errorHandler, restUrl, fileName, "Society Notice");
    }

    private void showBlockPicker() {
        // A selected block sets targetType 5 with the block's description and id. Cancelling keeps
        // the earlier target and leaves the picker open.
        BlockPickerDialog blockPicker = BlockPickerDialog.newInstance(societyId, true, false);
        blockPicker.setListener(new BlockPickerDialog.BlockPickerListener() {
            @Override
            public void onBlockSelected(SocietyBuilding block, String blockDescription) {
                notice.targetType = 5;
                notice.targetName = blockDescription;
                notice.targetId = block.id;
                updateTargetLabel();
                hideRecipientPicker();
            }

            @Override
            public void onError(String errorDescription) {
                errorHandler.showError(errorDescription);
            }

            @Override
            public void onCancelled() {
            }
        });
        blockPicker.show(getSupportFragmentManager(), "blockPicker");
    }

    private void showFlatPicker() {
        // A selected flat sets targetType 1 with the apartment's short name and id, which
        // describeTarget shows as that flat's members.
        ApartmentPickerFragment flatPicker = ApartmentPickerFragment.newInstance(societyId, 0, true, false);
        flatPicker.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
            @Override
            public void onApartmentSelected(Apartment apartment) {
                notice.targetType = 1;
                notice.targetName = apartment.shortName;
                notice.targetId = apartment.id;
                updateTargetLabel();
                hideRecipientPicker();
            }

            @Override
            public void onError(String errorDescription) {
                errorHandler.showError(errorDescription);
            }
        });
        flatPicker.show(getSupportFragmentManager(), "flatPicker");
    }

    /**
     * Returns early when the picker is already visible, so the slide-up animation doesn't replay.
     * The content is made invisible rather than gone, so it keeps its place in the layout.
     */
    private void showRecipientPicker() {
        if (addRecipientToolbar.getVisibility() == View.VISIBLE)
            return;
        noticeContent.setVisibility(View.INVISIBLE);
        Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        addRecipientToolbar.startAnimation(bottomUp);
        addRecipientToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Always runs the slide-down animation, even if the picker is already hidden, and moves focus
     * to hiddenFocusView.
     */
    private void hideRecipientPicker() {
        noticeContent.setVisibility(View.VISIBLE);
        Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        addRecipientToolbar.startAnimation(bottomDown);
        addRecipientToolbar.setVisibility(View.INVISIBLE);
        hiddenFocusView.requestFocus();
    }

    /**
     * Maps targetType to a label, using targetName for flats and blocks; for example, type 1 with
     * name "A-101" gives "Flat 'A-101' Members". Types without a case, such as 3, give an empty
     * string.
     */
    private static String describeTarget(SocietyNotice notice) {
        String targetDescription = "";

        switch (notice.targetType) {
            case 0:
                targetDescription = "All Society Members";
                break;
            case 1:
                targetDescription = "Flat '" + notice.targetName + "' Members";
                break;
            case 2:
                targetDescription = "All Flat Owners";
                break;
            case 5:
                targetDescription = "Block '" + notice.targetName + "' Members";
                break;
            case 4:
                targetDescription = "Society Admin & Managers";
                break;
            case 6:
                targetDescription = "All Tenants";
                break;
        }
        return targetDescription;
    }

    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker results arrive with request code 9, and a null intent is ignored. Each chosen Uri
        // is turned into a PendingUpload, null results are skipped, and the rows are rebuilt once
        // at the end.
        if (requestCode == 9) {
            if (data != null) {
                List<Uri> selectedFiles = FilePicker.getUrisFromIntent(data);
                ContentResolver contentResolver = getActivity().getContentResolver();
                for (Uri file : selectedFiles) {
                    PendingUpload fileInfo = FilePicker.queryFileInfo(contentResolver, getApiService(), file);
                    if (fileInfo != null) {
                        attachments.add(fileInfo);
                    }
                }

                refreshAttachmentViews();
            }
        }
    }
}
