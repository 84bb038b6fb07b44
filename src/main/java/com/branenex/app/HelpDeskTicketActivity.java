/*
 * Drives a screen that creates, shows and edits one help desk ticket, together with its
 * attachments and comment thread. onCreate reads the ticket and society ids from the intent,
 * restores any saved ticket and file list, and reads the user's permissions; it then either loads
 * the ticket through loadTicket or binds the restored copy with bindTicket. Picker callbacks write
 * their choices into the shared ticket object, and saveTicket sends that object to the server.
 * After a save, saveAttachmentsThenFinish uploads the local files and counts them down in
 * pendingUploads. When the count reaches zero, finishSave returns a result and then either closes
 * the screen or reloads everything. The attachments list is shared by the attachments dialog, the
 * comment links and the save path, and null in that list means it has not been fetched yet.
 */
package com.branenex.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.canhub.cropper.CropImageView;
import com.canhub.cropper.CropImage;
import com.branenex.model.Apartment;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.FileInfo;
import com.branenex.model.HelpDeskTicket;
import com.branenex.model.HelpDeskTicketMessage;
import com.branenex.model.PermissionDetails;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyStaff;
import com.branenex.model.TicketCategory;
import com.branenex.model.User;
import com.branenex.model.Vendor;

import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.FilePicker;
import app.api.ApartmentService;
import app.api.ContentAccess;
import app.api.DocumentOpener;
import app.api.FileUtils;
import app.api.PendingUpload;
import app.api.PermissionCache;
import app.api.RequestCodes;
import app.api.StaffApi;
import app.api.TicketService;
import app.api.UserApi;
import app.api.VendorService;
import app.api.BillDataProvider;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MultipartBody;
import retrofit2.Call;

/**
 * Implements the callbacks of the attachments dialog and of the member, handler, category and flat
 * pickers. Each callback writes its choice into the ticket field and updates the matching views,
 * and some of them also save at once.
 */
public class HelpDeskTicketActivity extends BaseActivity implements ManageAttachmentsDialog.ManageAttachmentsInteraction,
        SocietyMemberPicker.MemberSelectionListener,
        TicketHandlerPickerFragment.OnHandlerPickedListener, View.OnClickListener,
        TicketCategoryPickerFragment.CategorySelectListener, FlatPickerFragment.FlatPickerHost {

    /**
     * The ticket being edited. It is null until loadTicket or a restored state sets it. After each
     * successful save it is replaced by the copy the server returns.
     */
    private HelpDeskTicket ticket;
    /**
     * A ticketId of zero or less means a ticket that has not been created yet. It then becomes the
     * server id after the first successful save. It decides whether saveTicket creates or updates,
     * and which listeners onCreate wires.
     */
    private long ticketId, societyId;
    /**
     * Stays null until the first message fetch, so renderMessages does nothing before then.
     */
    private List<HelpDeskTicketMessage> messages;
    private ImageView assigneeImage, memberImage;
    private View commentButton, addFileButton, defaulterBadge, statusMarker, communityNote, communityToggle;
    private TextView assigneeText, memberText, categoryText, attachmentsText, statusText;
    private CheckBox communityCheck;
    private EditText subjectInput, detailsInput;
    private LinearLayout commentsList;
    private ErrorHandler messageDisplayer;
    /**
     * Null means the server list has not been fetched, and getAttachments fetches it in that case.
     * Entries with an id of zero or less that hold a local file are uploads still waiting. Entries
     * built from a FileInfo carry server ids.
     */
    private ArrayList<PendingUpload> attachments;
    private ManageAttachmentsDialog attachmentsDialog;
    /**
     * Snapshot of the waiting uploads, built in saveAttachmentsThenFinish and copied again by
     * uploadAttachments before it loops.
     */
    private List<PendingUpload> filesToUpload;
    /**
     * Number of uploads from the current save that have not settled yet. It is set to the number
     * of files before the first upload starts.
     */
    private AtomicInteger pendingUploads;
    /**
     * Attachment kept while the write-storage request with code 8 is outstanding.
     * onRequestPermissionsResult retries it when the permission is granted.
     */
    private PendingUpload pendingDownload;
    /**
     * Both flags are set in onCreate from the society permissions. isSocietyAdmin is set only when
     * the user can manage the help desk.
     */
    private boolean isSocietyAdmin, canManageHelpDesk;
    /**
     * The fragment shown in fragmentHost, which is the flat picker opened from the member field.
     * hideFragment clears it, and onBackPressed checks it.
     */
    private BaseFragment currentFragment;
    private FrameLayout fragmentHost;
    /**
     * Null until onCreateOptionsMenu runs, so updateMenuItems returns early before that.
     */
    private Menu optionsMenu;

    /**
     * Shows the count of the local list, so two entries read "2 Attachments". An open dialog is
     * also reloaded so it matches after a file is added or removed.
     */
    private void updateAttachmentsLabel() {
        if (attachments != null && 0 < attachments.size()) {
            attachmentsText.setText(attachments.size() + " Attachments");
        } else {
            attachmentsText.setText("No Attachments");
        }
        if (attachmentsDialog != null) {
            attachmentsDialog.loadAttachments();
        }
    }

    /**
     * Does nothing for a ticket whose state is already 3, the state updateStatusView shows as
     * ticket_closed. Otherwise it sends the whole ticket with the new state.
     */
    private void closeTicket() {
        if (ticket.state == 3) {
            return;
        }
        // The local state is set before the request, and the previous state is restored if the
        // request fails.
        final int previousState = ticket.state;
        ticket.state = 3;
        TicketService service = initState().loadingDialog.createService(TicketService.class);
        Call<HelpDeskTicket> call = service.updateTicket(ticketId, ticket);
        new ApiCallback<HelpDeskTicket>(call, initState(), this) {

            @Override
            public void onError(int code, String message) {
                ticket.state = previousState;
                messageDisplayer.showError(message);
            }

            @Override
            public void onSuccess(HelpDeskTicket helpDeskTicket) {
                // Because closeActivity is true, local files are uploaded first and the screen
                // then finishes.
                saveAttachmentsThenFinish(true);
            }
        };
    }

    /**
     * Without a flat the badge is hidden and no request is made. Otherwise the badge shows only
     * when the "defaulter" token is exactly the string "true". A missing token or any other value
     * hides it.
     */
    private void loadDefaulterStatus() {
        if (ticket.flatId <= 0) {
            defaulterBadge.setVisibility(View.GONE);
            return;
        }
        ApartmentService service = initState().loadingDialog.createService(ApartmentService.class);
        Call<ResourceState> call = service.getDefaulterState(societyId, ticket.flatId);
        new ApiCallback<ResourceState>(call, initState(), null) {

            @Override
            public void onSuccess(ResourceState resourceState) {
                String token = resourceState.tokens.get("defaulter");
                if (token != null && token.equals("true")) {
                    defaulterBadge.setVisibility(View.VISIBLE);
                } else {
                    defaulterBadge.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Answers from the cached list when there is one, including files added locally but not yet
     * sent, and makes no request then. Otherwise it fetches the server list, wraps each FileInfo
     * in a PendingUpload and caches the result before calling back. On an error the callback is
     * not called, so in loadTicket the messages are not fetched either.
     */
    @Override
    public void getAttachments(final TaskCallback<List<AttachmentAdapter.Attachment>> callback) {
        if (attachments != null) {
            callback.update(buildAttachmentItems());
        } else {
            TicketService service = initState().loadingDialog.createService(TicketService.class);
            Call<List<FileInfo>> call = service.getTicketAttachments(ticketId);
            new ApiCallback<List<FileInfo>>(call, initState(), this) {

                @Override
                public void onError(int code, String error) {
                    messageDisplayer.showError(error);
                    if (attachmentsDialog != null) {
                        attachmentsDialog.dismissAllowingStateLoss();
                        attachmentsDialog = null;
                    }
                }

                @Override
                public void onSuccess(List<FileInfo> files) {
                    attachments = new ArrayList<>();
                    for (FileInfo f : files) {
                        PendingUpload a = new PendingUpload(f);
                        attachments.add(a);
                    }
                    callback.update(buildAttachmentItems());
                }
            };
        }
    }

    /**
     * Copies only the file name, keeping the order of attachments. A position the dialog passes
     * back to openAttachment or removeAttachment therefore indexes attachments directly. This
     * method needs attachments to be non-null.
     */
    private List<AttachmentAdapter.Attachment> buildAttachmentItems() {
        List<AttachmentAdapter.Attachment> items = new ArrayList<>();
        for (FileInfo a : attachments) {
            AttachmentAdapter.Attachment i = new AttachmentAdapter.Attachment();
            i.fileName = a.fileName;
            items.add(i);
        }
        return items;
    }


    /**
     * The row is inflated without being attached, so the caller chooses where it goes.
     * renderMessages appends rows at the end, and a newly posted comment is inserted at index 0.
     */
    private View createMessageView(HelpDeskTicketMessage message, LayoutInflater layoutInflater) {
        final View row = layoutInflater.inflate(R.layout.helpdesk_message_list_item, commentsList, false);
        TextView user = row.findViewById(R.id.user), action = row.findViewById(R.id.action),
                msg = row.findViewById(R.id.message), time = row.findViewById(R.id.eventTime);
        user.setText(message.addedByName);
        action.setText(message.title);
        // Reads message.message without a null check. An empty text hides the body line, and a
        // file link is then never set up.
        if (message.message.isEmpty()) {
            msg.setVisibility(View.GONE);
        } else {
            msg.setText(message.message);
            // A positive fileId turns the body into an accent-coloured link, and the id is kept in
            // the view tag for the click handler.
            if (0 < message.fileId) {
                msg.setTag(message.fileId);
                msg.setTextColor(ContextCompat.getColor(HelpDeskTicketActivity.this,
                        R.color.colorAccent));
                msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unboxes the long stored in the tag and looks for an attachment with the
                        // same id. If none matches, the click does nothing. loadTicket fetches
                        // messages only after attachments arrive, so the list is set when these
                        // rows are first drawn.
                        long fileId = (long) v.getTag();
                        for (PendingUpload up : attachments) {
                            if (up.id == fileId) {
                                downloadAttachment(up);
                                break;
                            }
                        }
                    }
                });
            }
        }
        // The time is measured from now with minute resolution, so a message added five minutes
        // ago shows as "5 minutes ago".
        time.setText(DateUtils.getRelativeTimeSpanString(message.addedDate.getTime(),
                new Date().getTime(), DateUtils.MINUTE_IN_MILLIS));
        return row;
    }

    /**
     * Makes a new dialog each time and keeps it in the field. That lets getAttachments,
     * updateAttachmentsLabel and showAttachmentError reach it until onViewDestroyed clears it.
     */
    private void showAttachmentsDialog() {
        FragmentManager fm = getSupportFragmentManager();
        attachmentsDialog = ManageAttachmentsDialog.newInstance();
        attachmentsDialog.show(fm, "attachmentsDialog");
    }

    /**
     * Without write permission, the method asks for it with code 8, keeps the attachment and
     * stops. A file that has not been uploaded yet opens from its local URI. A server file is
     * downloaded by path, so ticket 12 with attachment 40 uses
     * "/rest/helpdesk/tickets/12/attachments/40".
     */
    private void downloadAttachment(PendingUpload a) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            pendingDownload = a;
            return;
        }
        if (a.getFileToUpload() != null) {
            DocumentOpener.openFile(this, a.getFileToUpload(), a.contentType);
        } else {
            String fileName = a.fileName;
            String path = "/rest/helpdesk/tickets/" + ticket.id + "/attachments/" + a.id;
            String description = "Help desk ticket file #" + a.id;
            DialogUtils.downloadFile(this, initState(), messageDisplayer, path, fileName, description);
        }
    }

    /**
     * Called from onCreate, onCreateOptionsMenu and after a ticket loads, so it has to tolerate a
     * missing menu or a missing ticket. Close is offered only for a saved ticket that is not
     * closed, and a closed ticket hides save. View member needs the manage right and a saved
     * ticket.
     */
    private void updateMenuItems() {
        if (optionsMenu == null) {
            return;
        }
        if (ticket != null) {
            if (ticket.state != 3) {
                optionsMenu.findItem(R.id.action_close_ticket).setVisible(ticket.id > 0);
            } else {
                optionsMenu.findItem(R.id.action_save).setVisible(false);
            }
        }
        optionsMenu.findItem(R.id.action_view_member).setVisible(canManageHelpDesk && 0 < ticketId);
    }

    private void renderMessages() {
        if (messages == null) {
            return;
        }
        // Old rows are removed first, so a reload does not show duplicate messages.
        commentsList.removeAllViews();
        LayoutInflater layoutInflater = getLayoutInflater();
        for (HelpDeskTicketMessage message : messages) {
            View row = createMessageView(message, layoutInflater);
            commentsList.addView(row);
        }
    }

    /**
     * Starts one request per file, and each file settles exactly once. A file that cannot be
     * opened settles at once, and each request settles in its callback. The counter therefore
     * reaches zero even when some files fail.
     */
    private void uploadAttachments(ContentResolver contentResolver, final boolean closeActivity) {
        // Loops over a copy, so a new filesToUpload list from a later save does not affect this
        // loop.
        List<PendingUpload> files = new ArrayList<>(filesToUpload);
        for (final PendingUpload a : files) {
            final InputStream stream;
            try {
                stream = contentResolver.openInputStream(a.getFileToUpload());
            } catch (FileNotFoundException e) {
                messageDisplayer.showError("Cannot read the file: " + a.fileName);
                uploadSettled(closeActivity);
                continue;
            }
            if (stream == null) {
                messageDisplayer.showError("Cannot read the file: " + a.fileName);
                uploadSettled(closeActivity);
                continue;
            }
            TicketService service = initState().loadingDialog.createService(TicketService.class);
            // The open stream is handed to the multipart part, so it has to stay open until the
            // request answers. That is why it is closed in the callbacks and not here.
            MultipartBody.Part part = FileUtils.streamPart(a.fileName, stream, a.contentType);
            Call<FileInfo> call = service.uploadAttachment(ticketId, part);
            new ApiCallback<FileInfo>(call, initState(), this) {
                @Override
                public void onError(int code, String message) {
                    // A failure to close is ignored because the result of the upload is already
                    // known.
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                    messageDisplayer.showError(message);
                    uploadSettled(closeActivity);
                }

                @Override
                public void onSuccess(FileInfo responseBody) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                    uploadSettled(closeActivity);
                }
            };
        }
    }

    /**
     * Counts one upload as settled. Only the upload that brings the counter to zero finishes the
     * save, so the ticket result is sent once, after every upload has settled, whether it
     * succeeded or failed.
     */
    private void uploadSettled(boolean closeActivity) {
        // With three uploads the counter goes 2, 1, 0, and the third call to settle runs
        // finishSave.
        if (0 == pendingUploads.decrementAndGet()) {
            finishSave(closeActivity);
        }
    }

    /**
     * Returns without doing anything for an unsaved ticket unless closing was asked for. Picker
     * changes and files added to a new ticket are therefore kept locally until the save menu
     * action. For a saved ticket, handler changes and new files are sent at once.
     */
    private void saveTicket(final boolean closeActivity) {
        if (ticketId <= 0 && !closeActivity) {
            return;
        }
        String subject = subjectInput.getText().toString(), details = detailsInput.getText().toString();
        // An empty subject or details makes InputValidator throw AppException, and the save ends
        // here. It is given the error_field_required text for the field.
        try {
            InputValidator.requireNotEmpty(subject, subjectInput,
                    getString(R.string.error_field_required));
            InputValidator.requireNotEmpty(details, detailsInput,
                    getString(R.string.error_field_required));
        } catch (AppException e) {
            return;
        }
        // An owner is required, and either a member or a flat is enough on its own.
        if (ticket.memberId <= 0 && ticket.flatId <= 0) {
            messageDisplayer.showError("Please select ticket owner");
            return;
        }
        ticket.subject = subject;
        ticket.societyId = societyId;
        // The community flag is read from the checkbox only when the ticket is created. Later
        // saves keep the value the server holds.
        if (ticket.id <= 0) {
            ticket.community = communityCheck.isChecked();
        }
        ticket.details = details;

        TicketService service = initState().loadingDialog.createService(TicketService.class);
        Call<HelpDeskTicket> call;
        // Creates the ticket under the society when ticketId is zero or less. Otherwise it updates
        // by the ticket's own id.
        if (ticketId <= 0) {
            call = service.createTicket(societyId, ticket);
        } else {
            call = service.updateTicket(ticket.id, ticket);
        }
        new ApiCallback<HelpDeskTicket>(call, initState(), this) {

            @Override
            public void onError(int code, String message) {
                messageDisplayer.showError(message);
            }

            @Override
            public void onSuccess(HelpDeskTicket t) {
                // ticketId is stored before the uploads start, because uploadAttachments posts
                // each file to ticketId. That makes the files of a newly created ticket go to its
                // new id.
                ticketId = t.id;
                ticket = t;
                saveAttachmentsThenFinish(closeActivity);
            }
        };
    }

    /**
     * Handler type 0 is a user with a profile photo, 1 a vendor, 2 staff with a photo scoped to
     * the society; a photo shows its kind's icon until it loads, or where there is none. Any other
     * type, or no assignee, shows the default icon.
     */
    private void updateAssigneeImage() {
        if (0 < ticket.assignedTo) {
            switch (ticket.handlerType) {
                case 1:
                    assigneeImage.setImageResource(R.drawable.vendor);
                    break;
                case 0:
                    // For example, assignedTo 7 loads the base URL followed by
                    // "/rest/users/7/photo/thumbnail".
                    String url = ApiSession.getInstance().getBaseUrl() + "/rest/users/" +
                            ticket.assignedTo + "/photo/thumbnail";
                    RequestManagers.forFragmentActivity(this).load(url).placeholder(R.drawable.management_member).centerInside().into(assigneeImage);
                    break;
                case 2:
                    // The staff photo URL adds the society id as the xid query value.
                    String url1 = ApiSession.getInstance().getBaseUrl() + "/rest/staff/" +
                            ticket.assignedTo + "/image/thumbnail?xid=" + societyId;
                    RequestManagers.forFragmentActivity(this).load(url1).placeholder(R.drawable.helpdesk_staff).centerInside().into(assigneeImage);
                    break;
                default:
                    assigneeImage.setImageResource(R.drawable.management_member);
            }
        } else {
            assigneeImage.setImageResource(R.drawable.management_member);
        }
    }

    /**
     * A user without the manage right who is neither the owner nor the assignee gets read-only
     * subject and details that can still be selected. It returns when the ticket is null, which
     * happens when onCreate calls it before the fetch ends. bindTicket calls it again once the
     * ticket has loaded.
     */
    private void lockFieldsIfNotAllowed() {
        if (ticket == null) {
            return;
        }
        if (!canManageHelpDesk) {
            long userId = SessionHelper.loadUser(this).id;
            if (ticket.memberId != userId && ticket.assignedTo != userId) {
                FilePicker.makeSelectableReadOnly(subjectInput);
                FilePicker.makeSelectableReadOnly(detailsInput);
            }
        }

    }

    /**
     * The result carries the assignee and the ticket id, and a local broadcast with code 59 is
     * sent as well. RequestCodes.requestContact is used as the result code.
     */
    private void finishSave(boolean closeActivity) {
        Intent result = new Intent();
        result.putExtra("assignedTo", ticket.assignedTo);
        result.putExtra("ticketId", ticketId);
        Intent bdIntent = new Intent("action");
        bdIntent.putExtra("code", 59);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(bdIntent);
        setResult(RequestCodes.requestContact, result);
        if (closeActivity) {
            finish();
        } else {
            // The list is reset so getAttachments fetches it again. Uploaded entries keep an id of
            // zero or less locally, so without this reset a later save would upload them a second
            // time.
            attachments = null;
            loadTicket();
        }
    }

    /**
     * States 0 and 1 use the pending colour, and states 2 and 3 use the completed colour. Any
     * other value leaves the view as it was.
     */
    private void updateStatusView() {
        switch (ticket.state) {
            case 0:
                statusText.setBackgroundColor(ContextCompat.getColor(this,
                        R.color.pendingItem));
                statusText.setText(R.string.ticket_new);
                break;
            case 1:
                statusText.setBackgroundColor(ContextCompat.getColor(this,
                        R.color.pendingItem));
                statusText.setText(R.string.ticket_pending);
                break;
            case 2:
                statusText.setBackgroundColor(ContextCompat.getColor(this,
                        R.color.completedItem));
                statusText.setText(R.string.ticket_resolved);
                break;
            case 3:
                statusText.setBackgroundColor(ContextCompat.getColor(this,
                        R.color.completedItem));
                statusText.setText(R.string.ticket_closed);
                break;
        }
    }

    private void bindTicket(HelpDeskTicket t) {
        ticket = t;
        // A user who cannot manage the help desk and is creating a ticket becomes the owner by
        // default. The first returned apartment becomes the ticket's flat. A restored ticket keeps
        // the owner it already has.
        if (!canManageHelpDesk && ticketId <= 0 && ticket.memberId <= 0) {
            ApartmentService service = initState().loadingDialog.createService(ApartmentService.class);
            // The lookup asks for the apartments of PermissionCache.currentUserId in this society.
            Call<List<Apartment>> call = service.getUserApartmentsInSociety(societyId, PermissionCache.currentUserId);
            new ApiCallback<List<Apartment>>(call, initState(), this) {

                @Override
                public void onError(int code, String message) {
                    HelpDeskTicketActivity.this.messageDisplayer.showError(message);
                }

                @Override
                public void onSuccess(List<Apartment> apartments) {
                    String name = SessionHelper.loadUser(HelpDeskTicketActivity.this).name;
                    // The member id comes from PermissionCache.currentUserId, the same
                    // value that the callContact click compares against.
                    ticket.memberId = PermissionCache.currentUserId;
                    ticket.memberName = name;
                    // With no apartment the ticket has only a member owner, so there is no flat
                    // and no defaulter check.
                    if (apartments.isEmpty()) {
                        memberText.setText(name);
                    } else {
                        Apartment apartment = apartments.get(0);
                        ticket.flatId = apartment.id;
                        ticket.flatShortName = apartment.shortName;
                        memberText.setText(ticket.flatShortName + ", " + name);
                        // The defaulter check runs after flatId is set, because
                        // loadDefaulterStatus hides the badge when flatId is zero or less.
                        loadDefaulterStatus();
                    }
                }
            };
        } else if (!canManageHelpDesk && ticketId <= 0) {
            // A restored new ticket shows its saved owner, either as "flat, name" or as the name
            // alone when it has no flat.
            memberText.setText(ticket.flatId > 0 ? ticket.flatShortName + ", " + ticket.memberName : ticket.memberName);
        }

        // Every bind overwrites subject and details, so a reload after a save replaces typed text
        // with the server's values.
        subjectInput.setText(ticket.subject);
        detailsInput.setText(ticket.details);
        // When no category is named, the label keeps its layout text.
        if (ticket.categoryName != null && !ticket.categoryName.isEmpty()) {
            categoryText.setText(ticket.categoryName);
        }

        if (ticket.id > 0) {
            // A closed ticket becomes read-only, with no comment or add-file buttons and the
            // assignee name hidden.
            if (ticket.state == 3) {
                FilePicker.makeSelectableReadOnly(subjectInput);
                FilePicker.makeSelectableReadOnly(detailsInput);
                commentButton.setVisibility(View.GONE);
                addFileButton.setVisibility(View.GONE);
                assigneeText.setVisibility(View.GONE);
            } else {
                // Sets a placeholder icon by handler type. updateAssigneeImage at the end replaces
                // it with a photo for types 0 and 2.
                switch (ticket.handlerType) {
                    case 1:
                        assigneeImage.setImageResource(R.drawable.vendor);
                        break;
                    case 2:
                        assigneeImage.setImageResource(R.drawable.helpdesk_staff);
                        break;
                    default:
                        assigneeImage.setImageResource(R.drawable.management_member);
                }
                assigneeText.setText(ticket.assignedToName);
            }


            // A flat with a member shows "flat, name" and the member photo. A flat alone shows the
            // flat icon and its short name. With no flat, the member name and photo are shown.
            if (ticket.flatId > 0) {
                if (0 < ticket.memberId) {
                    memberText.setText(ticket.flatShortName + ", " + ticket.memberName);
                    String photoUrl = ApiSession.getInstance().getBaseUrl() +
                            "/rest/users/" + ticket.memberId + "/photo/thumbnail";
                    RequestManagers.forFragmentActivity(this).load(photoUrl).into(memberImage);
                } else {
                    memberImage.setImageResource(R.drawable.switch_flat);
                    memberText.setText(ticket.flatShortName);
                }
            } else {
                memberText.setText(ticket.memberName);
                String photoUrl = ApiSession.getInstance().getBaseUrl() +
                        "/rest/users/" + ticket.memberId + "/photo/thumbnail";
                RequestManagers.forFragmentActivity(this).load(photoUrl).into(memberImage);
            }
            lockFieldsIfNotAllowed();
            loadDefaulterStatus();
            // For a saved ticket the note appears only when the ticket is a community ticket. The
            // checkbox is never shown, so the flag cannot change after creation.
            if (ticket.community) {
                communityNote.setVisibility(View.VISIBLE);
                communityToggle.setVisibility(View.VISIBLE);
            }
        } else {
            // On a new ticket the checkbox is visible and its listener shows or hides the note.
            // Tapping the community row toggles it through onClick.
            communityCheck.setVisibility(View.VISIBLE);
            communityToggle.setVisibility(View.VISIBLE);
            communityCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        communityNote.setVisibility(View.VISIBLE);
                    } else {
                        communityNote.setVisibility(View.GONE);
                    }
                }
            });

        }
        updateStatusView();
        // Status can be picked only while the ticket is not closed. The chosen position is stored
        // directly as the state, so position 2 shows ticket_resolved. The change is local until
        // the next save.
        if (ticket.state != 3) {
            View.OnClickListener statusListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(HelpDeskTicketActivity.this,
                            R.array.ticket_states, R.layout.simple_list_item_black_1);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            HelpDeskTicketActivity.this, R.style.AlertDialogTheme);
                    builder.setTitle(R.string.select_ticket_state);
                    builder.setAdapter(spinnerArrayAdapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ticket.state = which;
                            updateStatusView();
                        }
                    }).show();
                }

            };
            statusText.setOnClickListener(statusListener);
            statusMarker.setOnClickListener(statusListener);
        }
        if (canAddAttachments()) {
            addFileButton.setVisibility(View.VISIBLE);
        } else {
            addFileButton.setVisibility(View.GONE);
        }
        // This label counts ticket.attachments. Later changes are counted from the local list by
        // updateAttachmentsLabel.
        if (ticket.attachments != null && 0 < ticket.attachments.size()) {
            attachmentsText.setText(ticket.attachments.size() + " Attachments");
        } else {
            attachmentsText.setText("No Attachments");
        }
        updateAssigneeImage();
    }

    /**
     * Passes the current assignee, handler type and category to the picker. The choice comes back
     * through onHandlerSelected.
     */
    private void showHandlerPicker() {
        if (ticket == null) {
            return;
        }
        TicketHandlerPickerFragment.newInstance(societyId, ticket.assignedTo, ticket.handlerType,
                ticket.categoryId).show(getSupportFragmentManager(), "societyHandlerPicker");
    }

    /**
     * A new ticket gets a fresh object with an empty attachment list and is bound without any
     * request. For a saved ticket the ticket and attachment fetches start together. Messages
     * follow only after the attachments arrive, so file-link rows can find their attachment. The
     * title then switches from the id to the ticket number.
     */
    private void loadTicket() {
        if (ticketId <= 0) {
            ticket = new HelpDeskTicket();
            ticket.attachments = new ArrayList<>();
            bindTicket(ticket);
        } else {
            TicketService service = initState().loadingDialog.createService(TicketService.class);
            Call<HelpDeskTicket> call = service.getTicket(ticketId);
            new ApiCallback<HelpDeskTicket>(call, initState(), this) {

                @Override
                public void onError(int code, String message) {
                    messageDisplayer.showError(message);
                }

                @Override
                public void onSuccess(HelpDeskTicket t) {
                    setTitle(getString(R.string.view_help_desk_ticket, t.ticketNo));
                    bindTicket(t);
                    updateMenuItems();
                }
            };
            getAttachments(new TaskCallback<List<AttachmentAdapter.Attachment>>() {
                @Override
                protected void onUpdate(List<AttachmentAdapter.Attachment> data) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadMessages();
                        }
                    });

                }
            });
        }
    }

    private void loadMessages() {
        TicketService service = initState().loadingDialog.createService(TicketService.class);
        // Fetches messages for ticketId with the arguments 0L and 0, then replaces the stored list
        // and redraws every row.
        Call<List<HelpDeskTicketMessage>> call = service.getTicketMessages(ticketId, 0L, 0);
        new ApiCallback<List<HelpDeskTicketMessage>>(call, initState(), this) {

            @Override
            public void onError(int code, String message) {
                messageDisplayer.showError(message);
            }

            @Override
            public void onSuccess(List<HelpDeskTicketMessage> list) {
                messages = list;
                renderMessages();
            }
        };
    }

    private void hideFragmentHost() {
        fragmentHost.setVisibility(View.GONE);
    }

    private void hideFragmentOnUi() {
        // getActivity().runOnUiThread makes sure the view change happens on the UI thread.
        getActivity().runOnUiThread(() -> {
            hideFragmentHost();
        });
    }

    private void scheduleHideFragment() {
        (new Handler()).postDelayed(() -> {
            hideFragmentOnUi();
        }, 300);
    }

    /**
     * An error goes into the attachments dialog while it is open, and otherwise to the screen's
     * error display.
     */
    private void showAttachmentError(String message) {
        if (attachmentsDialog != null) {
            attachmentsDialog.showError(message);
        } else {
            messageDisplayer.showError(message);
        }
    }

    /**
     * With a flat set, the method opens a member picker for that flat, and the choice is written
     * into the ticket here. Without a flat, a manager gets the society member picker, whose result
     * arrives in onMemberSelected. A user without the right gets nothing.
     */
    private void pickMember() {
        if (ticket.flatId > 0) {
            ApartmentMemberPicker picker = ApartmentMemberPicker.newInstance(ticket.flatId,
                    false, null, null);
            picker.setListener(new ApartmentMemberPicker.PickerListener() {

                @Override
                public void onError(String message) {
                    messageDisplayer.showError(message);
                }

                @Override
                public void onMemberChosen(ApartmentMemberDetail member) {
                    ticket.memberId = member.userInfo.id;
                    ticket.memberName = member.userInfo.name;
                    String photoUrl = ApiSession.getInstance().getBaseUrl() + "/rest/users/" +
                            ticket.memberId + "/photo/thumbnail";
                    // The signature is keyed on the member's modifiedOn time, so the image request
                    // is tied to when that profile last changed.
                    RequestManagers.forFragmentActivity(HelpDeskTicketActivity.this).load(photoUrl)
                            .signature(new LongCacheKey(member.userInfo.modifiedOn.getTime()))
                            .into(memberImage);
                    memberText.setText(ticket.flatShortName + ", " + ticket.memberName);
                }

                @Override
                public void onClear() {
                    // Clearing only dismisses the picker and leaves the member fields as they
                    // were.
                    picker.dismiss();
                }
            });
            picker.show(getSupportFragmentManager(), "memberPicker");
        } else if (canManageHelpDesk) {
            SocietyMemberPicker.newInstance(societyId, false, 0,
                    false).show(getSupportFragmentManager(), "societyMemberPicker");
        }
    }

    private void openMemberProfile() {
        if (ticket == null) {
            return;
        }
        // Opens the profile only after the member lookup succeeds, passing the member id and the
        // society id.
        getSocietyDataLoader().getMemberTable().getMember(this, societyId, ticket.memberId, new TaskCallback<SocietyMemberDetail>() {
            @Override
            protected void onSuccess(SocietyMemberDetail data) {
                Intent intent = new Intent(HelpDeskTicketActivity.this, ViewSocietyMemberActivity.class);
                intent.putExtra("userId", ticket.memberId);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            }
        });
    }

    /**
     * Request 9 yields the URIs read from the picker result. Request 203 yields the cropped image
     * URI when the result is RESULT_OK, and its error is shown when the result code is 204. Each
     * URI becomes a PendingUpload, and any URI whose details cannot be read is skipped with an
     * error.
     */
    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent resultData) {
        List<Uri> list = null;
        if (requestCode == 9 && resultData != null) {
            list = FilePicker.getUrisFromIntent(resultData);
        } else if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(resultData);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                list = new ArrayList<>();
                list.add(resultUri);
            } else if (resultCode == 204) {
                if (result != null) {
                    Exception error = result.getError();
                    messageDisplayer.showError(error.getMessage());
                }
            }
        }
        if (list != null) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            ContentAccess contentAccess = getApiService();
            // The list may not have been fetched yet, so an empty one is created to hold the new
            // files. finishSave resets it after the upload, which brings the server files back.
            if (attachments == null) {
                attachments = new ArrayList<>();
            }
            for (Uri uri : list) {
                PendingUpload a = FilePicker.queryFileInfo(contentResolver, contentAccess, uri);
                if (a == null) {
                    messageDisplayer.showError("Cannot get file details");
                    continue;
                }
                attachments.add(a);
            }
            // A new ticket keeps the files locally until it is saved. A saved ticket closes the
            // dialog and saves at once, which uploads the files and reloads the screen. If the
            // subject or details fail validation, the files stay in the list without being sent.
            if (ticket.id <= 0) {
                updateAttachmentsLabel();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (attachmentsDialog != null) {
                            attachmentsDialog.dismissAllowingStateLoss();
                        }
                    }
                });
                saveTicket(false);
            }
        }
    }

    /**
     * Selects entries with no server id that hold a local file. With one server file and two local
     * ones, the counter becomes 2. With no local files, finishSave runs directly.
     */
    protected void saveAttachmentsThenFinish(boolean closeActivity) {
        if (attachments == null || attachments.isEmpty()) {
            finishSave(closeActivity);
            return;
        }
        filesToUpload = new ArrayList<>();
        if (attachments != null && !attachments.isEmpty()) {
            for (PendingUpload a : attachments) {
                if (a.id <= 0 && a.getFileToUpload() != null) {
                    filesToUpload.add(a);
                }
            }
        }
        // The counter must hold the full count before any upload starts, because files that cannot
        // be opened count down synchronously inside the upload loop.
        pendingUploads.set(filesToUpload.size());
        if (0 == pendingUploads.get()) {
            finishSave(closeActivity);
            return;
        }
        ContentResolver contentResolver = getActivity().getContentResolver();
        uploadAttachments(contentResolver, closeActivity);
    }

    /**
     * Without read permission, the method asks with code 7, and the grant calls this method again.
     * The option named onXlsChosen starts the image cropper with guidelines, and onPdfChosen opens
     * the file picker. A missing handler app shows an error.
     */
    @Override
    public void addAttachment() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
            return;
        }
        try {
            DialogUtils.showAttachTypeDialog(this, "Select Source", new DialogUtils.AttachTypeListener() {
                @Override
                public void onXlsChosen() {
                    CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(HelpDeskTicketActivity.this);
                }

                @Override
                public void onPdfChosen() {
                    FilePicker.startFilePicker(HelpDeskTicketActivity.this, true);
                }
            });
        } catch (ActivityNotFoundException e) {
            messageDisplayer.showError("No file explorer found");
        }
    }

    @Override
    public void openAttachment(final int position) {
        // The dialog is closed first. The position indexes attachments in the same order that
        // buildAttachmentItems used.
        attachmentsDialog.dismissAllowingStateLoss();
        PendingUpload a = attachments.get(position);
        downloadAttachment(a);
    }

    /**
     * Asks for confirmation first. On an unsaved ticket, or for a file that has not been uploaded,
     * the entry is removed locally. A server file is deleted by request and leaves the list only
     * when that request succeeds. The position is taken before the dialog, so it stays valid only
     * while the list does not change meanwhile.
     */
    @Override
    public void removeAttachment(final int position) {
        DialogUtils.showMessageDialog(this, getString(R.string.remove_attachment),
                getString(R.string.are_you_sure), true, new DialogUtils.MessageListener() {
                    @Override
                    public void onAcknowledged() {
                        if (ticketId <= 0) {
                            attachments.remove(position);
                            updateAttachmentsLabel();
                            return;
                        }
                        long id = attachments.get(position).id;
                        if (id <= 0) {
                            attachments.remove(position);
                            updateAttachmentsLabel();
                            return;
                        }
                        String uri = "rest/helpdesk/tickets/" + ticketId + "/attachments/" + id;
                        new ApiTask(uri, initState(), HelpDeskTicketActivity.this) {

                            @Override
                            protected void onError(int code, String message) {
                                showAttachmentError(message);
                            }

                            @Override
                            protected void onSuccess() {
                                attachments.remove(position);
                                updateAttachmentsLabel();
                            }
                        };
                    }
                });
    }

    @Override
    public void onCategorySelected(TicketCategory category) {
        // Only the local ticket changes. A saved ticket sends the new category on its next save.
        ticket.categoryId = category.id;
        ticket.categoryName = category.name;
        categoryText.setText(category.name);

    }

    @Override
    public void onMemberSelected(SocietyMemberDetail member, String fragmentTag, String name) {
        // Reacts only when the name argument is "societyMemberPicker", the tag pickMember uses.
        // The member is shown without a flat.
        if (name.compareTo("societyMemberPicker") == 0) {
            ticket.memberId = member.userInfo.id;
            ticket.memberName = member.userInfo.name;
            memberText.setText(member.userInfo.name);
            String photoUrl = ApiSession.getInstance().getBaseUrl() + "/rest/users/" +
                    ticket.memberId + "/photo/thumbnail";
            RequestManagers.forFragmentActivity(this).load(photoUrl)
                    .signature(new LongCacheKey(member.userInfo.modifiedOn.getTime())).into(memberImage);
        }
    }

    @Override
    public void showMessage(String msg) {
        messageDisplayer.showError(msg);
    }

    /**
     * The field is cleared at once, so a back press goes to the activity, while the host itself is
     * hidden later by scheduleHideFragment.
     */
    public void hideFragment() {
        if (currentFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.runOnCommit(() -> {
                scheduleHideFragment();
            });
            transaction.remove(currentFragment).commit();
            currentFragment = null;
        }
    }

    @Override
    public boolean canAddAttachments() {
        // True for an unsaved ticket even when ticket is null. A saved ticket needs a state other
        // than 3, so ticketId 5 with state 3 gives false.
        return 0 >= ticketId || (null != ticket && ticket.state != 3);
    }

    @Override
    public void onViewDestroyed() {
        // Drops the reference to the dialog, so later label updates and errors stop going to it.
        attachmentsDialog = null;
    }

    @Override
    public void onHandlerSelected(String handlerName, long assignedTo, int handlerType) {
        assigneeText.setText(handlerName);
        ticket.assignedTo = assignedTo;
        ticket.handlerType = handlerType;
        // A saved ticket is saved with the new handler and then reloaded. For a new ticket
        // saveTicket returns early, so the choice stays local.
        saveTicket(false);
        updateAssigneeImage();
    }

    @Override
    public void onSelectionDone(Collection<Apartment> selection, int requestCode) {
        // An empty selection clears the flat, so loadDefaulterStatus then hides the badge.
        // Otherwise the first element in the collection's iteration order is used. pickMember then
        // asks for a member, the flat picker fragment is removed, and the defaulter badge is
        // refreshed.
        if (selection.isEmpty()) {
            ticket.flatId = 0;
            ticket.flatShortName = "";
            memberText.setText(R.string.none);
            RequestManagers.forFragmentActivity(this).load(R.drawable.avatar).into(memberImage);
        } else {
            Apartment picked = selection.toArray(new Apartment[0])[0];
            ticket.flatId = picked.id;
            ticket.flatShortName = picked.shortName;
            memberText.setText(ticket.flatShortName);
            RequestManagers.forFragmentActivity(this).load(R.drawable.select_flat).into(memberImage);
        }
        pickMember();
        hideFragment();
        loadDefaulterStatus();
    }

    @Override
    public Set<Long> getSelectedIds() {
        // Holds the current flat so the picker can mark it, and is empty when no flat is set.
        Set<Long> set = new HashSet<>();
        if (ticket.flatId > 0) {
            set.add(ticket.flatId);
        }
        return set;
    }

    @Override
    public void onBackPressed() {
        // A shown fragment that is Refreshable gets refresh() in place of closing. Any other
        // fragment is removed, and with no fragment the default back handling runs.
        if (currentFragment != null) {
            if ((currentFragment instanceof Refreshable)) {
                Refreshable r = (Refreshable) currentFragment;
                r.refresh();
            } else {
                hideFragment();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Dispatches by view id. onCreate wires the comment button only for saved tickets, and the
     * member text and community row only for new ones.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.comment) {
            DialogUtils.showTextInputDialog(this, "New Comment", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String input) {
                    // Empty input is ignored. A posted comment is inserted as the first row
                    // without fetching the list again.
                    if (!input.isEmpty()) {
                        HelpDeskTicketMessage message = new HelpDeskTicketMessage();
                        message.message = input;
                        TicketService service = initState().loadingDialog.createService(TicketService.class);
                        Call<HelpDeskTicketMessage> call = service.createTicketMessage(ticketId, message);
                        new ApiCallback<HelpDeskTicketMessage>(call, initState(), HelpDeskTicketActivity.this) {

                            @Override
                            public void onError(int code, String message) {
                                messageDisplayer.showError(message);
                            }

                            @Override
                            public void onSuccess(HelpDeskTicketMessage t) {
                                LayoutInflater layoutInflater = getLayoutInflater();
                                View root = createMessageView(t, layoutInflater);
                                commentsList.addView(root, 0);
                            }
                        };
                    }
                }

                @Override
                public void onTextCancelled() {

                }
            });
        } else if (id == R.id.addFileIcon) {
            addAttachment();
        } else if (id == R.id.community) {
            communityCheck.toggle();
        } else if (id == R.id.image1 || id == R.id.assignedTo) {
            showHandlerPicker();
        } else if (id == R.id.member) {
            // A manager gets the flat picker inside the page host. It is kept in currentFragment
            // so back press and hideFragment can remove it, and its result arrives in
            // onSelectionDone. Other users pick from an apartment dialog, and a null choice is
            // passed as an empty list, which clears the flat.
            if (canManageHelpDesk) {
                fragmentHost.setVisibility(View.VISIBLE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.replace(R.id.fragmentHost, currentFragment =
                        FlatPickerFragment.newInstance(societyId, false, 0));
                transaction.commit();
            } else {
                ApartmentPickerFragment apartmentPicker =
                        ApartmentPickerFragment.newInstance(societyId, 0, false, false);
                apartmentPicker.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
                    @Override
                    public void onError(String message) {
                        messageDisplayer.showError(message);
                    }

                    @Override
                    public void onApartmentSelected(Apartment a) {
                        ArrayList<Apartment> selectedApartments = new ArrayList<>();
                        if (a != null) {
                            selectedApartments.add(a);
                        }
                        onSelectionDone(selectedApartments, 0);
                    }
                });
                apartmentPicker.show(getSupportFragmentManager(), "apartmentPicker");
            }
        } else if (id == R.id.image3) {
            // Opens the flat screen when a flat is set, otherwise the owner's profile, and does
            // nothing when neither is set.
            if (ticket.flatId > 0) {
                Intent i = new Intent(this, ViewFlatActivity.class);
                i.putExtra("apartmentId", ticket.flatId);
                i.putExtra("societyId", societyId);
                startActivity(i);
            } else if (ticket.memberId > 0) {
                openMemberProfile();
            }
        } else if (id == R.id.category) {
            TicketCategoryPickerFragment.newInstance(societyId, canManageHelpDesk, false)
                    .show(getSupportFragmentManager(), "editCategory");
        } else if (id == R.id.attachments || id == R.id.image5) {
            showAttachmentsDialog();
        } else if (id == R.id.callContact) {
            // Calling the owner is skipped when the owner id equals
            // PermissionCache.currentUserId. Without an owner, any member of the flat can
            // be called.
            if (ticket.memberId > 0) {
                if (ticket.memberId == PermissionCache.currentUserId) {
                    return;
                }
                // The owner's user record is fetched so the call can include the ticket's flat.
                UserApi service = initState().loadingDialog.createService(UserApi.class);
                Call<User> call = service.getUser(ticket.memberId);
                new ApiCallback<User>(call, initState(), this) {

                    @Override
                    public void onError(int code, String message) {
                        messageDisplayer.showError(message);
                    }

                    @Override
                    public void onSuccess(User user) {
                        ContactActions.callUser(HelpDeskTicketActivity.this,
                                isSocietyAdmin, societyId, user,
                                ticket.flatId, ticket.flatShortName);
                    }
                };
            } else if (ticket.flatId > 0) {
                ApartmentService service = initState().loadingDialog.createService(ApartmentService.class);
                Call<List<ApartmentMemberDetail>> call = service.getApartmentMembers(ticket.flatId);
                new ApiCallback<List<ApartmentMemberDetail>>(call, initState(), this) {

                    @Override
                    public void onError(int code, String message) {
                        messageDisplayer.showError(message);
                    }

                    @Override
                    public void onSuccess(List<ApartmentMemberDetail> members) {
                        ContactActions.showCallChooser(HelpDeskTicketActivity.this,
                                societyId, isSocietyAdmin, ticket.flatShortName, members, false);
                    }
                };
            }
        } else if (id == R.id.image2) {
            // The assignee is called by handler type: vendor contact1 with dialCode1, staff mobile
            // with dialCode, or a user with no flat. A missing vendor or staff number shows a
            // toast. No assignee, or any other type, does nothing.
            if (0 < ticket.assignedTo) {
                switch (ticket.handlerType) {
                    case 1:
                        VendorService vendorService = initState().loadingDialog.createService(VendorService.class);
                        Call<Vendor> vendorCall = vendorService.getVendor(societyId, ticket.assignedTo);
                        new ApiCallback<Vendor>(vendorCall, initState(), this) {

                            @Override
                            public void onError(int code, String message) {
                                messageDisplayer.showError(message);
                            }

                            @Override
                            public void onSuccess(Vendor vendor) {
                                if (vendor.contact1 != null && !vendor.contact1.isEmpty()) {
                                    String number = PhoneNumbers.formatWithDialCode(vendor.dialCode1, vendor.contact1);
                                    ContactActions.dialPhone(HelpDeskTicketActivity.this, number);
                                } else {
                                    Toast.makeText(HelpDeskTicketActivity.this, "No contact number", Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        break;
                    case 2:
                        StaffApi staffApi = initState().loadingDialog.createService(StaffApi.class);
                        Call<SocietyStaff> staffCall = staffApi.getStaffMember(societyId, ticket.assignedTo);
                        new ApiCallback<SocietyStaff>(staffCall, initState(), this) {

                            @Override
                            public void onError(int code, String message) {
                                messageDisplayer.showError(message);
                            }

                            @Override
                            public void onSuccess(SocietyStaff staff) {
                                if (staff.mobile != null && !staff.mobile.isEmpty()) {
                                    String number = PhoneNumbers.formatWithDialCode(staff.dialCode, staff.mobile);
                                    ContactActions.dialPhone(HelpDeskTicketActivity.this, number);
                                } else {
                                    Toast.makeText(HelpDeskTicketActivity.this, "No contact number", Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        break;
                    case 0:
                        UserApi service = initState().loadingDialog.createService(UserApi.class);
                        Call<User> call = service.getUser(ticket.assignedTo);
                        new ApiCallback<User>(call, initState(), this) {

                            @Override
                            public void onError(int code, String message) {
                                messageDisplayer.showError(message);
                            }

                            @Override
                            public void onSuccess(User user) {
                                ContactActions.callUser(HelpDeskTicketActivity.this,
                                        isSocietyAdmin, societyId, user,
                                        0, "");
                            }
                        };

                }
            }
        }
    }

    /**
     * Permissions are read before the ticket is loaded or bound, because bindTicket branches on
     * canManageHelpDesk.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_desk_ticket);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // A missing extra gives 0, which starts a new ticket.
        ticketId = intent.getLongExtra("ticketId", 0);
        societyId = intent.getLongExtra("societyId", 0);
        pendingUploads = new AtomicInteger();
        subjectInput = findViewById(R.id.subject);
        detailsInput = findViewById(R.id.details);
        commentsList = findViewById(R.id.commentsList);
        commentButton = findViewById(R.id.comment);
        addFileButton = findViewById(R.id.addFileIcon);
        assigneeImage = findViewById(R.id.image1);
        assigneeText = findViewById(R.id.assignedTo);
        memberImage = findViewById(R.id.image3);
        memberText = findViewById(R.id.member);
        categoryText = findViewById(R.id.category);
        attachmentsText = findViewById(R.id.attachments);
        communityCheck = findViewById(R.id.communityTicket);
        communityToggle = findViewById(R.id.community);
        communityNote = findViewById(R.id.communityNote);
        statusText = findViewById(R.id.status);
        statusMarker = findViewById(R.id.statusMarker);
        TextView statusLabel = findViewById(R.id.statusTitle);
        defaulterBadge = findViewById(R.id.defaulter);
        fragmentHost = findViewById(R.id.fragmentHost);
        messageDisplayer = new ErrorHandler(this);

        // A saved ticket shows its id in the title until the ticket number arrives. A new ticket
        // starts with an empty attachment list so added files are kept locally, and it hides the
        // bottom section.
        if (ticketId > 0) {
            setTitle(getString(R.string.view_help_desk_ticket, String.valueOf(ticketId)));
            commentButton.setOnClickListener(this);
            memberText.setTextColor(Color.BLACK);
        } else {
            attachments = new ArrayList<>();
            findViewById(R.id.bottom_section).setVisibility(View.GONE);
            communityToggle.setOnClickListener(this);
            memberText.setOnClickListener(this);
        }
        addFileButton.setOnClickListener(this);
        categoryText.setOnClickListener(this);
        attachmentsText.setOnClickListener(this);
        findViewById(R.id.image5).setOnClickListener(this);
        findViewById(R.id.image2).setOnClickListener(this);
        memberImage.setOnClickListener(this);
        findViewById(R.id.callContact).setOnClickListener(this);

        if (savedInstanceState != null) {
            // Restores the ticket and its files, including local files not yet sent. A restored
            // list replaces the empty one set just above.
            ticket = (HelpDeskTicket) savedInstanceState.getSerializable("ticket");
            ArrayList<PendingUpload> prevAttachments = (ArrayList<PendingUpload>) savedInstanceState.getSerializable("files");
            if (prevAttachments != null) {
                attachments = prevAttachments;
            }
        }

        PermissionDetails permissions = SessionHelper.getPermissions(this, societyId);
        if (permissions.permissions.canManageHelpDesk()) {
            canManageHelpDesk = true;
            isSocietyAdmin = permissions.permissions.memberType == SocietyMemberType.Admin;
            // This refresh has an effect only if the menu already exists. onCreateOptionsMenu
            // calls it again.
            updateMenuItems();
        }

        // With a restored ticket, the views are bound from it and the messages are fetched again.
        // Messages are not saved in the state.
        if (ticket == null) {
            loadTicket();
        } else {
            // The id comes from the restored ticket, so a ticket created before the state was
            // saved reopens as a saved ticket.
            ticketId = ticket.id;
            bindTicket(ticket);
            if (0 < ticketId) {
                loadMessages();
            }
        }

        assigneeImage.setOnClickListener(this);
        assigneeText.setOnClickListener(this);

        // For a saved ticket whose fetch is still pending, the lock returns early and bindTicket
        // applies it later. Users without the manage right do not see the status controls on a new
        // ticket.
        if (ticketId > 0) {
            lockFieldsIfNotAllowed();
        } else if (!canManageHelpDesk) {
            statusText.setVisibility(View.GONE);
            statusMarker.setVisibility(View.GONE);
            statusLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        getMenuInflater().inflate(R.menu.menu_help_desk_ticket, m);
        optionsMenu = m;
        // Applies the visibility rules as soon as the menu exists.
        updateMenuItems();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_save) {
            // Save closes the screen after the ticket and its files are sent.
            saveTicket(true);
            return true;
        }
        if (itemId == R.id.action_view_member) {
            openMemberProfile();
            return true;
        }
        if (itemId == R.id.action_close_ticket) {
            closeTicket();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 8 retries the kept download and code 7 restarts adding a file. If the permission is
        // denied nothing happens, and pendingDownload stays set.
        if (requestCode == 8) {
            if (0 < grantResults.length && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                if (pendingDownload != null) {
                    downloadAttachment(pendingDownload);
                    pendingDownload = null;
                }
            }
        } else if (requestCode == 7) {
            if (0 < grantResults.length && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                addAttachment();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (ticket != null) {
            // The live ticket's messages are replaced by an empty list before it is written. The
            // files, including local ones not yet sent, are stored under "files".
            ticket.messages = new ArrayList<>();
            outState.putSerializable("ticket", ticket);
            if (attachments != null) {
                outState.putSerializable("files", attachments);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public BillDataProvider getRequestTracker() {
        // Returning this means the activity itself is the BillDataProvider.
        return this;
    }
}
