/*
 * Shows one chat group as a scrolling list and lets the user send text, a picked file or photo, or
 * shared phone contacts, optionally as a reply to an earlier message. ChatAdapter turns each
 * ChatMessage into a ChatItem with one of eight row types and binds it. The adapter calls back
 * into the fragment through ChatController for local file paths, dialling, member details,
 * scrolling to a quoted message and translation. onCreateView finds the views and
 * onActivityCreated builds the adapter and starts loading: loadLatestMessages leads to
 * loadNewerMessages, which installs the scroll listener that pages older messages through
 * loadOlderMessages. New rows also come from NotificationDispatcher and from postMessage, and file
 * sends pass through UploadFileTask and UploadFileCallback before postMessage; fields such as
 * attachmentUri, selectedContacts, replyMessage and the pending-share state link the UI,
 * permission and network callbacks.
 */
package com.branenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.canhub.cropper.CropImageView;
import com.canhub.cropper.CropImage;
import com.branenex.model.ChatContact;
import com.branenex.model.ChatMessage;
import com.branenex.model.FileInfo;
import com.branenex.model.Notification;
import com.branenex.model.NotificationType;
import com.branenex.model.PermissionDetails;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPermissions;

import app.callback.TaskCallback;

import app.api.ApiSession;
import app.api.DocumentOpener;
import app.api.ApiCallback;
import app.api.AppConfig;
import app.api.ChatService;
import app.api.FileCacheService;
import app.api.FilePicker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ChatFragment extends BaseFragment implements NotificationDispatcher.NotificationListener, ChatController {

    /**
     * Adapter over an in-memory list of ChatItem rows plus a set of the message ids it holds; the
     * set lets addItemsAtEnd and containsMessage skip messages already shown. It is also the click
     * listener for the reply-preview frames and translate buttons of every row, dispatching on the
     * clicked view's id.
     */
    static class ChatAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Default-locale date and time format used for every row's timestamp.
         */
        private final DateFormat dateFormat;
        private final Activity activity;
        private final ChatController controller;
        /**
         * Device language code captured at construction; a row whose lang matches it, ignoring
         * case, hides its translate button.
         */
        private final String language;
        /**
         * When true, tapping a sender's avatar opens that member's details through
         * controller.warnUser; it is read once when the adapter is built.
         */
        private final boolean canManageDirectory;
        /**
         * Ids of messages added through addItem, addItemsAtEnd and addItemsAtStart; the unread
         * marker row's id is not recorded here.
         */
        private final Set<Long> messageIds = new HashSet<>();
        /**
         * Colour applied to the tappable contact lines built in getView and buildAttachmentView.
         */
        private final int textColor;
        private final List<ChatItem> items;

        ChatAdapter(Activity activity, ChatController controller, boolean canManageDirectory) {

            this.activity = activity;
            this.controller = controller;
            items = new ArrayList<>();
            this.dateFormat = DateFormat.getDateTimeInstance();
            this.textColor = Color.parseColor("#6377FF");
            this.language = Locale.getDefault().getLanguage();
            this.canManageDirectory = canManageDirectory;
        }

        /**
         * The ListView only hands back a convertView of the same view type, because
         * getItemViewType and getViewTypeCount report it, so the holder stored in the tag matches
         * the row's layout. Each bind then refreshes every view the holder owns, since a recycled
         * row still shows the previous item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ChatItem item = getItem(position);
            Object holder;
            if (convertView == null) {
                // Inflates the layout chosen by assignViewType or addUnreadMarker; the holder
                // built next looks up that layout's views once and is kept in the view's tag.
                convertView = activity.getLayoutInflater().inflate(item.layoutResId, parent, false);

                // Type 0 is a system line, 1 and 2 plain messages (mine, others), 3 and 4 files, 5
                // and 6 contacts, and 7 the unread marker; any other value is treated like 1 and
                // 2.
                switch (item.viewType) {

                    case 0: {
                        holder = new TextItemHolder(convertView);
                    }
                    break;

                    case 1:
                    case 2:
                    default: {
                        holder = new MessageItemHolder(convertView);
                    }
                    break;

                    case 3:
                    case 4: {
                        FileItemHolder fileHolder = new FileItemHolder(convertView);
                        holder = fileHolder;
                    }
                    break;

                    case 5:
                    case 6: {
                        holder = new ContactItemHolder(convertView);
                    }
                    break;

                    case 7: {
                        // The unread marker has nothing to update, so a plain object only fills
                        // the tag.
                        holder = new Object();
                    }
                    break;
                }

                convertView.setTag(holder);
            }
            else {
                holder = convertView.getTag();
            }

            switch (item.viewType) {

                case 0: {
                    TextItemHolder textHolder = (TextItemHolder) holder;

                    textHolder.messageView.setText(item.message);
                    textHolder.dateView.setText(dateFormat.format(item.addedDate));
                }
                break;

                case 1:
                case 2:
                default: {
                    MessageItemHolder messageHolder;

                    // The reply preview frame is emptied on every bind because a recycled row may
                    // still hold the previous message's preview.
                    FrameLayout parentMessageLayout = convertView.findViewById(R.id.parentMessage);
                    parentMessageLayout.removeAllViews();

                    if (item.parentMessage != null) {
                        parentMessageLayout.setVisibility(View.VISIBLE);
                        // Tapping the preview reaches onClick, which reads the parent ChatMessage
                        // from the tag and asks the controller to scroll to it.
                        parentMessageLayout.setOnClickListener(this);
                        parentMessageLayout.setTag(item.parentMessage);
                        View parentAttachmentView = buildAttachmentView(activity.getLayoutInflater(), parentMessageLayout, item, item.parentMessage);
                        parentMessageLayout.addView(parentAttachmentView);
                    }
                    else {
                        parentMessageLayout.setOnClickListener(null);
                        parentMessageLayout.setVisibility(View.GONE);
                    }

                    messageHolder = (MessageItemHolder) holder;

                    messageHolder.messageView.setText(item.message);
                    messageHolder.dateTimeView.setText(dateFormat.format(item.addedDate));
                    // The society name is present only when the fragment filled it in, which
                    // toChatItems and addMessageWithSociety do when enableSocietyName is set.
                    if (item.societyName != null)
                        messageHolder.infoView.setText(item.senderName + ", " + item.societyName);
                    else
                        messageHolder.infoView.setText(item.senderName);
                    // load the sender's avatar
                    View actionButton = messageHolder.actionView;
                    loadAvatar(item.addedBy, messageHolder.senderIcon);

                    if (actionButton != null) {

                        // A message already in the device language gets an INVISIBLE button, which
                        // keeps its space in the layout; a null lang shows the button, so such a
                        // message can still be translated.
                        if (item.lang != null && item.lang.equalsIgnoreCase(this.language))
                            actionButton.setVisibility(View.INVISIBLE);
                        else {
                            actionButton.setVisibility(View.VISIBLE);
                            // The row's ChatItem goes in the tag so onClick can restore or request
                            // the translation for that row.
                            actionButton.setTag(item);
                            actionButton.setOnClickListener(this);
                        }
                    }
                }
                break;

                case 5:
                case 6: {

                    ContactItemHolder contactHolder;

                    FrameLayout parentMessageLayout = convertView.findViewById(R.id.parentMessage);
                    parentMessageLayout.removeAllViews();

                    if (item.parentMessage != null) {

                        parentMessageLayout.setVisibility(View.VISIBLE);
                        parentMessageLayout.setOnClickListener(ChatAdapter.this);
                        parentMessageLayout.setTag(item.parentMessage);
                        View parentAttachmentView = buildAttachmentView(activity.getLayoutInflater(), parentMessageLayout, item, item.parentMessage);
                        parentMessageLayout.addView(parentAttachmentView);
                    }
                    else {
                        parentMessageLayout.setOnClickListener(null);
                        parentMessageLayout.setVisibility(View.GONE);
                    }

                    contactHolder = (ContactItemHolder) holder;
                    contactHolder.messageView.setText(item.message);
                    contactHolder.dateTimeView.setText(dateFormat.format(item.addedDate));
                    if (item.societyName != null)
                        contactHolder.infoView.setText(item.senderName + ", " + item.societyName);
                    else
                        contactHolder.infoView.setText(item.senderName);

                    // Contact lines are rebuilt for each bind, one bold tappable line per
                    // ChatContact showing type and number; the number is kept as the line's tag
                    // and dialled on tap.
                    contactHolder.contactsLayout.removeAllViews();

                    TextView textView;

                    for (ChatContact contact: item.contact) {

                        // Only entries with a display name set the header; in contact lists built
                        // by onPendingResult that is the first entry, the others hold just a type
                        // and number.
                        if (contact.displayName != null) {
                            contactHolder.contactNameView.setText(contact.displayName);

                            if (contact.company != null) {
                                contactHolder.contactCompanyView.setVisibility(View.VISIBLE);
                                contactHolder.contactCompanyView.setText(contact.company);
                            }
                            else {
                                contactHolder.contactCompanyView.setVisibility(View.GONE);
                            }
                        }

                        textView = new TextView(activity);
                        textView.setText(contact.type + ": " + contact.contact);
                        textView.setTag(contact.contact);
                        textView.setTextColor(textColor);
                        textView.setTypeface(null, Typeface.BOLD);
                        textView.setOnClickListener(view -> onContactClickAlt(view));
                        contactHolder.contactsLayout.addView(textView);
                    }

                    View actionButton = contactHolder.actionView;
                    loadAvatar(item.addedBy, contactHolder.senderIcon);

                    if (actionButton != null) {

                        if (item.lang != null && item.lang.equalsIgnoreCase(this.language))
                            actionButton.setVisibility(View.INVISIBLE);
                        else {
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setTag(item);
                            actionButton.setOnClickListener(this);
                        }
                    }
                }
                break;

                case 3:
                case 4: {

                    FrameLayout parentMessageLayout = convertView.findViewById(R.id.parentMessage);
                    parentMessageLayout.removeAllViews();

                    if (item.parentMessage != null) {

                        parentMessageLayout.setVisibility(View.VISIBLE);
                        parentMessageLayout.setOnClickListener(this);
                        parentMessageLayout.setTag(item.parentMessage);
                        View parentAttachmentView = buildAttachmentView(activity.getLayoutInflater(), parentMessageLayout, item, item.parentMessage);
                        parentMessageLayout.addView(parentAttachmentView);
                    }
                    else {
                        parentMessageLayout.setOnClickListener(null);
                        parentMessageLayout.setVisibility(View.GONE);
                    }

                    FileItemHolder fileHolder = (FileItemHolder) holder;
                    fileHolder.messageView.setText(item.message);
                    fileHolder.dateTimeView.setText(dateFormat.format(item.addedDate));
                    if (item.societyName != null)
                        fileHolder.infoView.setText(item.senderName + ", " + item.societyName);
                    else
                        fileHolder.infoView.setText(item.senderName);
                    fileHolder.downloadMarker.setVisibility(View.GONE);
                    fileHolder.downloadProgress.setVisibility(View.GONE);
                    fileHolder.downloadProgressMini.setVisibility(View.GONE);
                    fileHolder.fileNameView.setText(item.fileName);
                    // The size text is built first so the download state can be appended: a failed
                    // download, a file found on disk, or neither.
                    String fileSizeDetails = "Size: " + DialogUtils.formatFileSize(item.fileSize);

                    if (item.downloadFailed) {
                        fileHolder.fileSizeView.setText(fileSizeDetails + "  - Failed To Download");
                        // An empty localPath marks the file as not on disk, so loadFileThumbnail
                        // shows the download marker again and a tap retries the download.
                        item.localPath = "";
                    }
                    else {
                        // A null localPath means the disk has not been checked since the item was
                        // built or its download finished; formatMessage returns the file's
                        // absolute path or an empty string, and the result is cached on the item.
                        if (item.localPath == null)
                            item.localPath = controller.formatMessage(item);

                        if (!item.localPath.isEmpty()) {
                            fileHolder.fileSizeView.setText(fileSizeDetails + "  - Downloaded");
                        }
                        else {
                            fileHolder.fileSizeView.setText(fileSizeDetails);
                        }
                    }


                    // The file-type icon is picked from the file name by DialogUtils.fileTypeIcon.
                    RequestManagers.forActivity(activity)
                            .load(DialogUtils.fileTypeIcon(item.fileName))
                            .into(fileHolder.fileTypeImage);

                    // thumbnailId above zero means the server has a preview image; the local file
                    // replaces it only when it exists and isImage is set, so a downloaded document
                    // still shows the server thumbnail.
                    if (item.thumbnailId > 0) {
                        fileHolder.fileImageView.setVisibility(View.VISIBLE);

                        // if file is downloaded, show from downloaded file (local)
                        // else load from URL
                        if (item.localPath != null) {
                            if (!item.localPath.isEmpty() && item.isImage) {
                                RequestManagers.forActivity(activity)
                                        .load(new File(item.localPath))
                                        .centerInside()
                                        .into(fileHolder.fileImageView);
                            }
                            else {
                                loadFileThumbnail(item, fileHolder);
                            }
                        }
                    }
                    else {
                        // Without a preview image only the small progress indicator reports a
                        // running download; the marker and large progress bar stay hidden from the
                        // resets above.
                        fileHolder.fileImageView.setVisibility(View.GONE);

                        if (item.downloading)
                            fileHolder.downloadProgressMini.setVisibility(View.VISIBLE);
                        else
                            fileHolder.downloadProgressMini.setVisibility(View.GONE);
                    }

                    View actionButton = fileHolder.actionView;
                    loadAvatar(item.addedBy, fileHolder.senderIcon);

                    if (actionButton != null) {

                        if (item.lang != null && item.lang.equalsIgnoreCase(this.language))
                            actionButton.setVisibility(View.INVISIBLE);
                        else {
                            actionButton.setVisibility(View.VISIBLE);
                            actionButton.setTag(item);
                            actionButton.setOnClickListener(this);
                        }
                    }
                }
                break;

                case 7: {
                    break;
                }
            }

            return convertView;
        }

        /**
         * Loads the sender's thumbnail from the users photo endpoint of the session base URL with
         * DiskCacheStrategy.ALL, which caches both the fetched and the transformed image on disk.
         */
        private void loadAvatar(final long userId, ImageView icon) {

            RequestManagers.forActivity(activity)
                    .load(ApiSession.getInstance().getBaseUrl() + "/rest/users/" + userId + "/photo/thumbnail")
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(icon);

            // The avatar click listener is attached only when canManageDirectory is true.
            if (canManageDirectory) {
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // show the member's details
                        controller.warnUser(userId);
                    }
                });
            }
        }

        /**
         * Both contact click handlers dial the number stored as the clicked view's tag; this one
         * serves contact lines inside reply previews, the other those in contact rows.
         */
        private void onContactClick(View view) {

            controller.dialPhone((String) view.getTag());
        }

        private void onContactClickAlt(View view) {

            controller.dialPhone((String) view.getTag());
        }

        /**
         * Builds a compact, non-recycled view of a quoted message, used both for reply previews
         * inside rows and for the pending reply above the input. item may be null, as
         * replyToSelected passes, and then the cached local image path is skipped. The layout is a
         * file card when fileId is above zero, otherwise a contact card when the message has
         * contacts, otherwise plain text.
         */
        View buildAttachmentView(LayoutInflater inflater, ViewGroup root, ChatItem item, ChatMessage origMessage) {
            TextView txtMessage, txtInfo;

            View parentView;

            if (origMessage.fileId > 0) {
                // file attachment
                parentView = inflater.inflate(R.layout.chat_list_item_file_inner, root, false);

                ImageView fileTypeImage = parentView.findViewById(R.id.fileTypeImage);
                ImageView filePreview = parentView.findViewById(R.id.filePreview);
                TextView fileName = parentView.findViewById(R.id.fileName);
                TextView fileSize = parentView.findViewById(R.id.fileSize);

                fileTypeImage.setImageResource(DialogUtils.fileTypeIcon(origMessage.fileName));
                fileName.setText(origMessage.fileName);
                fileSize.setText(DialogUtils.formatFileSize(origMessage.fileSize));

                if (origMessage.thumbnailId > 0) {
                    // file with a thumbnail

                    filePreview.setVisibility(View.VISIBLE);
                    fileTypeImage.setVisibility(View.GONE);

                    // The default preview is the server thumbnail of the quoted message's
                    // attachment.
                    String url = ApiSession.initialize(activity.getApplicationContext(), ApiConfig.getBaseUrl()).getBaseUrl() + "/rest/chat/messages/" + origMessage.id + "/attachment/thumbnail";

                    // For a quoted image the local path is computed once and kept in
                    // cachedParentPath; an empty string means not downloaded, and the server URL
                    // is kept in that case.
                    if (item != null && item.parentIsImage) {
                        if (item.cachedParentPath == null)
                            item.cachedParentPath = controller.formatMessage(origMessage);

                        if (!item.cachedParentPath.isEmpty()) {
                            url = item.cachedParentPath;
                        }
                    }

                    // prefer the downloaded file over the server thumbnail
                    RequestManagers.forActivity(activity)
                            .load(url)
                            .centerInside()
                            .into(filePreview);

                }
            }
            else if (origMessage.contact != null && !origMessage.contact.isEmpty()) {
                // contact attachment

                parentView = inflater.inflate(R.layout.chat_list_item_contact_inner, root, false);

                TextView contactNameView = parentView.findViewById(R.id.contactName);
                TextView contactCompanyView = parentView.findViewById(R.id.contactCompany);
                LinearLayout contactsLayout = parentView.findViewById(R.id.contacts);
                TextView textView;

                for (ChatContact contact: origMessage.contact) {

                    if (contact.displayName != null) {
                        contactNameView.setText(contact.displayName);

                        if (contact.company != null) {
                            contactCompanyView.setVisibility(View.VISIBLE);
                            contactCompanyView.setText(contact.company);
                        }
                        else
                            contactCompanyView.setVisibility(View.GONE);

                    }

                    textView = new TextView(activity);
                    textView.setText(contact.type + ": " + contact.contact);
                    textView.setTag(contact.contact);
                    textView.setTextColor(textColor);
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setOnClickListener(view -> onContactClick(view));
                    contactsLayout.addView(textView);
                }
            }
            else {
                // plain text message

                parentView = inflater.inflate(R.layout.chat_list_item_message_inner, root, false);
            }

            txtInfo = parentView.findViewById(R.id.txtInfo);
            txtMessage = parentView.findViewById(R.id.txtMessage);

            // The society name comes from the controller whenever the quoted message has a
            // societyId above zero, whether or not enableSocietyName is set.
            if (origMessage.societyId > 0) {

                String userName = controller.getUserName(origMessage.societyId);
                if (userName != null)
                    txtInfo.setText(origMessage.addedByName + ", " + userName);
                else
                    txtInfo.setText(origMessage.addedByName);
            }
            else {
                txtInfo.setText(origMessage.addedByName);
            }
            txtMessage.setText(origMessage.message);

            return parentView;
        }

        /**
         * Appends without consulting messageIds; addMessageItem calls it for sent messages and for
         * notifications that onChatNotification has already checked with containsMessage.
         */
        void addItem(ChatItem item) {
            this.items.add(item);
            this.messageIds.add(item.id);
        }

        /**
         * Skips messages whose id is already in messageIds, so a page that overlaps rows already
         * shown, such as a reload after a partial notification, adds only the new ones.
         */
        void addItemsAtEnd(List<ChatItem> messages) {

            for (ChatItem message : messages) {
                if (this.messageIds.add(message.id))
                    this.items.add(message);
            }
        }

        /**
         * Inserts the whole list at the top in the order given, then records the ids; messageIds
         * is not checked first.
         */
        void addItemsAtStart(List<ChatItem> messages) {

            this.items.addAll(0, messages);

            for (ChatItem message : messages) {
                this.messageIds.add(message.id);
            }
        }

        /**
         * Inserts a divider row of type 7 built from an empty ChatMessage; its id is not added to
         * messageIds.
         */
        void addUnreadMarker(int position) {
            final ChatItem item = new ChatItem(new ChatMessage());
            item.viewType = 7;
            item.layoutResId = R.layout.chat_item_unread;
            items.add(position, item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ChatItem getItem(int index) {
            return items.get(index);
        }

        /**
         * Linear scan returning the row index of the message id, or -1 when absent; markRead calls
         * it only after containsMessage succeeded.
         */
        int indexOfMessage(long id) {
            int i = 0;
            for (ChatItem item: items) {
                if (item.id == id)
                    return i;

                i++;
            }

            return -1;
        }

        /**
         * Row ids are positions, not message ids.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Must cover every viewType value, 0 through 7, so the ListView keeps a recycle pool per
         * type.
         */
        @Override
        public int getViewTypeCount() {
            return 8;
        }

        @Override
        public int getItemViewType(int position) {

            ChatItem item = this.getItem(position);
            return item.viewType;
        }

        /**
         * Chooses row type and layout from sender and content: addedBy of -1 is a system line;
         * otherwise own and others' messages split into file (fileId above zero), contact
         * (non-empty contact list) and plain text, in that priority. Example: my message with both
         * a file and contacts gets type 3 and the file layout.
         */
        void assignViewType(ChatItem item) {

            if (item.addedBy == -1) {
                // system message
                item.viewType = 0;
                item.layoutResId = R.layout.chat_list_item_system;
            }
            else if (item.isMine) {
                // my messages
                if (item.fileId > 0) {
                    item.viewType = 3;
                    item.layoutResId = R.layout.chat_list_item_file_me;
                }
                else if (item.contact != null && !item.contact.isEmpty()) {
                    item.viewType = 5;
                    item.layoutResId = R.layout.chat_list_item_contact_me;
                }
                else {
                    item.viewType = 1;
                    item.layoutResId = R.layout.chat_list_item_message_me;
                }
            }
            else {
                    // for messages from others
                if (item.fileId > 0) {
                    item.viewType = 4;
                    item.layoutResId = R.layout.chat_list_item_file_other;
                }
                else if (item.contact != null && !item.contact.isEmpty()) {
                    item.viewType = 6;
                    item.layoutResId = R.layout.chat_list_item_contact_other;
                }
                else {
                    item.viewType = 2;
                    item.layoutResId = R.layout.chat_list_item_message_other;
                }
            }
        }

        boolean containsMessage(long messageId) {
            return messageIds.contains(messageId);
        }

        /**
         * Applies a changed message, such as a deletion, to the first row with the same id and
         * re-runs assignViewType, so a deleted file message becomes a plain text row once its
         * fileId is zero. Nothing is refreshed when no row has that id.
         */
        void updateMessage(ChatMessage message) {

            boolean isUpdated = false;
            for (ChatItem m : items) {

                if (m.id == message.id) {
                    m.fileId = message.fileId;
                    m.thumbnailId = message.thumbnailId;
                    m.message = message.message;
                    m.contact = message.contact;
                    m.deletedBy = message.deletedBy;
                    assignViewType(m);
                    isUpdated = true;
                    break;
                }
            }

            if (isUpdated)
                this.notifyDataSetChanged();
        }

        /**
         * Handles the two listeners set in getView: the reply preview frame and the translate
         * button, android.R.id.button1.
         */
        @Override
        public void onClick(View view) {
            ChatItem item;

            int id = view.getId();
            if (id == R.id.parentMessage) {

                ChatMessage message = (ChatMessage) view.getTag();
                if (message != null) {

                    // markRead scrolls the list to the quoted message, loading older pages until
                    // it is listed.
                    controller.markRead(message.id);
                }
            }
            else if (id == android.R.id.button1) {
                // translate / restore the original text

                item = (ChatItem) view.getTag();
                if (item != null) {

                    // The action button toggles between the two states. When the row shows a
                    // translation, the original text is restored. Otherwise a translation is
                    // requested.
                    if (item.editing) {
                        item.editing = false;
                        item.message = item.originalMessage;
                        notifyDataSetChanged();
                    }
                    else
                        controller.translateMessage(item.id);
                }
            }
        }

        /**
         * Flags the first row with this id so the next bind shows the failed label and clears its
         * localPath; the caller must call notifyDataSetChanged.
         */
        void markDownloadFailed(long messageId) {

            for (ChatItem item: items) {

                if (item.id == messageId) {
                    item.downloading = false;
                    item.downloadFailed = true;
                    break;
                }

            }
        }

        /**
         * Called after a finished download: it clears both flags and resets localPath to null so
         * the next bind checks the disk again through formatMessage and shows the file as
         * downloaded.
         */
        void markDownloadStarted(long messageId) {

            for (ChatItem item: items) {

                if (item.id == messageId) {
                    item.downloading = false;
                    item.downloadFailed = false;
                    item.localPath = null;
                    break;
                }

            }

        }

        /**
         * Puts the translated text into the row; the previous text is kept in originalMessage so
         * onClick can restore it.
         */
        void markEdited(ChatMessage message) {

            // keep the original text and show the translated one
            for (ChatItem item : items) {

                if (item.id == message.id) {
                    item.editing = true;
                    item.originalMessage = item.message;
                    item.message = message.message;
                    break;
                }
            }
        }

        /**
         * Loads the server thumbnail, then sets the overlays: the progress bar while a download
         * runs, or the download marker when no local file exists. getView calls it only after
         * localPath has been set, so the isEmpty check has a value to read.
         */
        private void loadFileThumbnail(ChatItem item, FileItemHolder holder) {

            // load the thumbnail from the server
            String url = ApiSession.initialize(activity.getApplicationContext(), ApiConfig.getBaseUrl()).getBaseUrl() + "/rest/chat/messages/" + item.id + "/attachment/thumbnail";
            RequestManagers.forActivity(activity)
                    .load(url)
                    .centerInside()
                    .into(holder.fileImageView);

            if (item.downloading) {
                // show a progress bar

                holder.downloadMarker.setVisibility(View.GONE);
                holder.downloadProgress.setVisibility(View.VISIBLE);
            }
            else if (item.localPath.isEmpty()) {
                holder.downloadMarker.setVisibility(View.VISIBLE);
            }

        }

        /**
         * A ChatMessage built through its copy constructor plus display state that lives only in
         * the list: row type and layout, download flags, the cached local path, sender and society
         * names, translation state and image flags.
         */
        private static class ChatItem extends ChatMessage {

            ChatItem(ChatMessage message) {

                super(message);

                // isImage is decided by the lower-cased file name ending in .png, .jpg or .jpeg;
                // fileName is read whenever fileId is above zero.
                if (message.fileId > 0) {
                    String fileName = message.fileName.toLowerCase();
                    this.isImage = fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg");
                }

                // The same extension test on the quoted parent's file drives the local-preview
                // choice in buildAttachmentView.
                if (message.parentMessage != null && message.parentMessage.fileId > 0) {
                    String fileName = message.parentMessage.fileName.toLowerCase();
                    this.parentIsImage = fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg");
                }
            }

            int viewType;
            int layoutResId;
            boolean downloadFailed;
            boolean downloading;
            /**
             * null means not yet checked, an empty string means no local file, anything else is
             * the absolute path of the downloaded file.
             */
            String localPath;
            boolean isMine;
            String societyName;
            String senderName;
            /**
             * originalMessage holds the text from before translation, and editing is true while
             * message holds the translation.
             */
            String originalMessage;
            boolean editing;
            boolean isImage;
            boolean parentIsImage;
            /**
             * Local path of the quoted file, filled lazily by buildAttachmentView; empty means it
             * is not on disk.
             */
            String cachedParentPath;
        }

        /**
         * Caches the views of a plain message row so binds skip repeated findViewById; actionView
         * may be null when a layout has no android.R.id.button1, which getView checks.
         */
        private static class MessageItemHolder {

            MessageItemHolder(View containerView) {

                senderIcon = containerView.findViewById(android.R.id.icon);
                messageView = containerView.findViewById(R.id.txtMessage);
                infoView = containerView.findViewById(R.id.txtInfo);
                dateTimeView = containerView.findViewById(R.id.messageDateTime);
                actionView = containerView.findViewById(android.R.id.button1);
            }

            final ImageView senderIcon;
            final TextView messageView;
            final TextView infoView;
            final TextView dateTimeView;
            final View actionView;
        }

        /**
         * Views of a system line: the text in text1 and the date in text2.
         */
        private static class TextItemHolder {

            TextItemHolder(View containerView) {
                messageView = containerView.findViewById(android.R.id.text1);
                dateView = containerView.findViewById(android.R.id.text2);
            }

            final TextView messageView;
            final TextView dateView;
        }

        /**
         * Views of a file row, including the preview image, download marker, large and small
         * progress indicators and file name and size.
         */
        private static class FileItemHolder {

            FileItemHolder(View containerView) {

                senderIcon = containerView.findViewById(android.R.id.icon);
                messageView = containerView.findViewById(R.id.txtMessage);
                infoView = containerView.findViewById(R.id.txtInfo);
                dateTimeView = containerView.findViewById(R.id.messageDateTime);
                fileImageView = containerView.findViewById(R.id.fileImage);
                downloadMarker = containerView.findViewById(R.id.downloadMarker);
                downloadProgress = containerView.findViewById(R.id.downloadProgress);
                fileTypeImage = containerView.findViewById(R.id.fileTypeImage);
                fileNameView = containerView.findViewById(R.id.fileName);
                fileSizeView = containerView.findViewById(R.id.fileSize);
                downloadProgressMini = containerView.findViewById(R.id.downloadProgressMini);
                actionView = containerView.findViewById(android.R.id.button1);
            }

            final ImageView senderIcon;
            final TextView messageView;
            final TextView infoView;
            final TextView dateTimeView;
            final ImageView fileImageView;
            final View downloadMarker;
            final View downloadProgress;
            final ImageView fileTypeImage;
            final TextView fileNameView;
            final TextView fileSizeView;
            final View downloadProgressMini;
            final View actionView;
        }

        /**
         * Views of a contact row: header name and company, and the layout that receives one line
         * per contact entry.
         */
        private static class ContactItemHolder {

            ContactItemHolder(View containerView) {

                senderIcon = containerView.findViewById(android.R.id.icon);
                messageView = containerView.findViewById(R.id.txtMessage);
                infoView = containerView.findViewById(R.id.txtInfo);
                dateTimeView = containerView.findViewById(R.id.messageDateTime);
                contactNameView = containerView.findViewById(R.id.contactName);
                contactCompanyView = containerView.findViewById(R.id.contactCompany);
                contactsLayout = containerView.findViewById(R.id.contacts);
                actionView = containerView.findViewById(android.R.id.button1);
            }

            final ImageView senderIcon;
            final TextView messageView;
            final TextView infoView;
            final TextView dateTimeView;
            final TextView contactNameView;
            final TextView contactCompanyView;
            final LinearLayout contactsLayout;
            final View actionView;
        }
    }

    /**
     * Host activity callbacks. The host must implement this or onAttach throws.
     */
    public interface ChatFragmentListener {

        long getGroupId();
        void showMessage(String message);
        void showCurrentProgress();
        void dismiss();
        String getUserName(long societyId);
    }

    /**
     * Opens the file chooser, asking for storage read permission first when it is missing; with no
     * activity able to pick files the user only gets a message.
     */
    private void openFilePicker() {

        // Request code 7 is answered in onRequestPermissionsResult by opening the file chooser.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
        else {
            try {
                FilePicker.startFilePickerFromFragment(this);
            } catch (ActivityNotFoundException e) {
                listener.showMessage("No file explorer found");
            }
        }
    }

    /**
     * Asks for contacts permission first with request 6, which calls this method again once
     * granted, then starts the system contact picker with request code 2, the code onPendingResult
     * parses as a contact.
     */
    private void pickContact() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 6);
        else {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Used for the server's copy of a message this user sent, so the sender name is the logged-in
     * user's name from SessionHelper.
     */
    private void addMessageToList(ChatMessage message) {

        addMessageWithSociety(message, SessionHelper.loadUser(getContext()).name);
    }

    /**
     * Looks up the society name only when enableSocietyName is set; otherwise the row shows just
     * the sender.
     */
    private void addMessageWithSociety(ChatMessage chatMessage, final String attachmentName) {

        final String userName;

        if (this.enableSocietyName)
            userName = listener.getUserName(chatMessage.societyId);
        else
            userName = null;
        addMessageItem(chatMessage, attachmentName, userName);
    }

    /**
     * Wraps the message in a ChatItem, marks it as mine when addedBy equals currentUserId, assigns
     * its row type and appends it, refreshing the list at once.
     */
    private void addMessageItem(ChatMessage chatMessage, String attachmentName, String userName) {

        ChatAdapter.ChatItem item = new ChatAdapter.ChatItem(chatMessage);
        item.senderName = attachmentName;
        item.societyName = userName;
        item.isMine = currentUserId == chatMessage.addedBy;

        this.chatAdapter.assignViewType(item);
        this.chatAdapter.addItem(item);

        this.chatAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the incoming message in the local chat table before showing it, so later loads from
     * the repository include it.
     */
    private void saveAndShowNotification(Notification notification, ChatMessage chatMessage) {

        final String attachmentName = notification.addedByName;

        this.chatRepository.insertMessage(chatMessage);

        getActivity().runOnUiThread(() -> this.addMessageOnUi(chatMessage, attachmentName));
    }

    /**
     * Returns early once the fragment has no activity, since the load callbacks can finish after
     * it was detached.
     */
    private void appendMessages(List<ChatMessage> chatMessages) {

        if (getActivity() == null)
            return;

        List<ChatAdapter.ChatItem> items = toChatItems(chatMessages);

        // The first successful page load also enables sending, because onCreateView starts with both buttons
        // disabled.
        sendButton.setEnabled(true);
        attachButton.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);

        // addItemsAtEnd drops messages already listed, because the latest page and the sync of
        // newer messages may overlap.
        chatAdapter.addItemsAtEnd(items);
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the reading position steady: after inserting n older items at the top, selecting n - 1
     * puts the last inserted item at the top, just above the row that was first before. Example:
     * 20 older messages move the selection to 19.
     */
    private void prependMessages(List<ChatMessage> chatMessages) {

        List<ChatAdapter.ChatItem> items = toChatItems(chatMessages);

        chatAdapter.addItemsAtStart(items);
        chatAdapter.notifyDataSetChanged();
        messageList.setSelection(items.size() - 1);
    }

    /**
     * Converts repository messages to rows the same way addMessageItem does, except the sender
     * name comes from each message's addedByName.
     */
    private List<ChatAdapter.ChatItem> toChatItems(List<ChatMessage> messages) {

        List<ChatAdapter.ChatItem> items = new ArrayList<>();
        for (final ChatMessage message : messages) {

            final ChatAdapter.ChatItem item = new ChatAdapter.ChatItem(message);
            item.senderName = message.addedByName;
            item.isMine = this.currentUserId == message.addedBy;

            if (enableSocietyName)
                item.societyName = listener.getUserName(message.societyId);

            chatAdapter.assignViewType(item);
            items.add(item);
        }

        return items;
    }

    /**
     * Set while a row is selected so typing in the input turns that selection into a reply;
     * cleared when the action mode ends.
     */
    private ActionMode activeActionMode;
    private FrameLayout parentMessageLayout;
    /**
     * Message being replied to; sendMessage copies its id and object into the new message, and a
     * successful send or the remove button clears it.
     */
    private ChatMessage replyMessage;

    private LinearLayout contactsLayout;
    /**
     * selectedContacts holds the picked contact's entries, the first one with name and company;
     * contactChecked has one flag per entry, index-aligned with the checkboxes built in
     * showContactChoices.
     */
    private List<ChatContact> selectedContacts;
    private List<Boolean> contactChecked;
    private TextView contactNameView;
    private TextView contactCompanyView;
    private View contactSection;
    private View attachFileButton;
    private View attachPhotoButton;
    private View attachContactButton;
    /**
     * Hides the contact card together with the remove button, which is shared with file
     * attachments and replies.
     */
    private void hideContactSection() {
        removeAttachmentButton.setVisibility(View.GONE);
        contactSection.setVisibility(View.GONE);
    }

    private ImageView attachmentPreview;
    private ImageView fileTypeImage;
    private TextView fileNameView;
    private ImageView removeAttachmentButton;
    private RelativeLayout attachToolbar;
    /**
     * Hides the file preview, name, type icon and remove button; attachmentUri must be cleared
     * separately.
     */
    private void hideAttachmentPreview() {
        attachmentPreview.setVisibility(View.GONE);
        fileTypeImage.setVisibility(View.GONE);
        fileNameView.setVisibility(View.GONE);
        removeAttachmentButton.setVisibility(View.GONE);
    }

    private void addMessageOnUi(ChatMessage chatMessage, final String attachmentName) {
        this.addMessageWithSociety(chatMessage, attachmentName);
    }

    /**
     * Installed only from loadNewerMessages, so older pages are requested only after the first
     * loads finished; loadOlderMessages removes it when no older messages remain or a load fails.
     */
    private void setupScrollListener() {

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (visibleItemCount == 0)
                    return;

                // At least a full page must be listed before paging, so a short conversation that
                // is already complete requests nothing more. Transcript mode is off while older
                // rows are prepended and returns to normal once the user reaches the bottom or a
                // load finishes.
                if (firstVisibleItem <= 2 && totalItemCount >= ChatDao.pageSize) {
                    // near the top: load older messages

                    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    loadOlderMessages();
                }
                else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // reached at the bottom

                    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                }
            }
        });
    }

    /**
     * Only file rows react to a tap: a file found on disk opens with its fileType; otherwise the
     * row is flagged as downloading, redrawn to show progress, and the download starts once write
     * permission is available.
     */
    private void onMessageClick(AdapterView<?> adapterView, final View view, int position, long id) {
        ChatAdapter.ChatItem item = this.chatAdapter.getItem(position);

        if (item.fileId > 0) {
            // open the attachment, downloading it first if needed

            if (item.localPath == null)
                item.localPath = formatMessage(item);

            if (item.localPath.isEmpty()) {
                item.downloading = true;
                this.chatAdapter.notifyDataSetChanged();
                ensureWritePermission(item);
            }
            else
                openAttachment(item.localPath, item.fileType);
        }
    }

    private void onSendClick(View view) {
        this.sendMessage();
    }

    private void onAttachClick(View view) {

        // hide the soft keyboard
        FilePicker.hideKeyboard(messageInput);

        toggleAttachToolbar();
    }

    /**
     * Cancels everything pending on the composer at once: the reply, a file attachment and a
     * contact selection.
     */
    private void onRemoveAttachmentClick(View view) {

        if (replyMessage != null) {
            // cancel the reply
            replyMessage = null;
            parentMessageLayout.setVisibility(View.GONE);
        }

        attachmentUri = null;
        selectedContacts = null;
        hideAttachmentPreview();
        hideContactSection();
    }

    private void onAttachFileClick(View view) {
        toggleAttachToolbar();

        openFilePicker();
    }

    /**
     * Starts the cropper with this fragment as the target; the crop branch of onPendingResult
     * reads its result with CropImage.getActivityResult.
     */
    private void onAttachPhotoClick(View view) {
        toggleAttachToolbar();

        if (getContext() != null)
            CropImage.activity().start(getContext(), this);
    }

    private void onAttachContactClick(View view) {
        toggleAttachToolbar();
        this.pickContact();
    }

    /**
     * Ignores messages of other groups, the user's own, which postMessage already added, and any
     * id already listed. A partial notification reloads the latest page instead of using the
     * payload; a full one is saved, shown and recorded as the group's last synced id.
     */
    private void onChatNotification(final Object payload, final Notification notification) {
        ChatMessage chatMessage = (ChatMessage) payload;

        if (chatMessage.groupId == this.groupId && notification.addedBy != this.currentUserId) {

            if (!this.chatAdapter.containsMessage(chatMessage.id)) {

                if (notification.partial) {
                    this.loadLatestMessages();
                }
                else {
                    this.saveAndShowNotification(notification, chatMessage);
                    this.chatRepository.saveLastSync(this.groupId, chatMessage.id);
                }
            }
        }
    }

    /**
     * Applies the deleted version of a message to its row through updateMessage.
     */
    private void onChatDeleted(ChatMessage chatMessage) {
        this.chatAdapter.updateMessage(chatMessage);
    }

    /**
     * The checkbox tag is its index in selectedContacts, so the flag for the same entry is
     * updated.
     */
    private void onContactCheckChanged(CheckBox ctrl, CompoundButton b, boolean checked) {
        Integer pos = (Integer) ctrl.getTag();
        contactChecked.set(pos, checked);
    }

    /**
     * Keeps older-page loads from overlapping; set under lock in loadOlderMessages and cleared by
     * its callbacks.
     */
    private transient boolean loadingOlderMessages;

    /**
     * Syncs messages newer than those shown, appends them, places the unread marker and installs
     * the paging scroll listener; the host's progress indicator is dismissed when done.
     */
    private void loadNewerMessages() {

        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(() -> this.setupScrollListener());
        listener.showCurrentProgress();

        this.chatRepository.syncNewMessages(
                getClientHolder(),
                groupId,
                new TaskCallback<ChatDao.MessageSyncResult>() {
                    @Override
                    protected void onSuccess(ChatDao.MessageSyncResult result) {

                        if (result.messages.size() > 0)
                            appendMessages(result.messages);

                        // count is the unread total reported by the sync. The loop walks back from
                        // the end over rows not sent by this user, at most count of them and never
                        // below index 1. Example: 10 rows, count 3 and the last three from others
                        // give i = 7, so the marker goes before those three; if the last row is
                        // mine, i stays 10 and no marker is added.
                        int count = result.count;
                        if (count > 0) {
                            // highlight unread messages

                            int total = chatAdapter.getCount();
                            if (total > 0) {
                                int i = total;
                                while (count > 0 && i > 1 && chatAdapter.getItem(i - 1).addedBy != currentUserId) {
                                    --count;
                                    --i;
                                }

                                // i below the row count means at least one unread row was passed,
                                // so the marker is inserted at i.
                                if (i < chatAdapter.getCount()) {
                                    // we have unread chat messages

                                    final int position = i;
                                    chatAdapter.addUnreadMarker(i);
                                    chatAdapter.notifyDataSetChanged();

                                    Runnable runnable = () -> scrollToPosition(position);
                                    // The scroll is posted with a 500 ms delay so it runs after
                                    // the refresh triggered just above.
                                    new Handler().postDelayed(runnable, 500);
                                }
                            }
                        }

                        listener.dismiss();
                    }

                    @Override
                    protected void onWarn(final int errorCode, final String errorMessage) {

                        // The fragment may have been detached before the sync failed; then there
                        // is no host to report to.
                        if (listener == null)
                            return;

                        listener.dismiss();
                        listener.showMessage(errorMessage);
                    }

                    private void scrollToPosition(int position) {

                        messageList.setSelection(position);
                    }
                });
    }

    /**
     * Loads the newest page (anchor id 0) and then syncs newer messages; a group id of zero or
     * below loads nothing. The repository gets two callbacks that both append their result: the
     * first goes on to loadNewerMessages only for a full page, the second does so whenever the
     * fragment is still attached.
     */
    private void loadLatestMessages() {

        if (this.groupId <= 0)
            return;

        listener.showCurrentProgress();

        this.chatRepository.loadOlderMessages(
                getClientHolder(),
                this.groupId,
                0,
                new TaskCallback<List<ChatMessage>>() {
                    @Override
                    protected void onSuccess(List<ChatMessage> result) {

                        if (getActivity() != null && listener != null) {

                            appendMessages(result);

                            if (result.size() == ChatDao.pageSize) {

                                // hide the progress bar
                                listener.dismiss();

                                // load the newer messages
                                loadNewerMessages();
                            }
                        }
                    }
                },
                new TaskCallback<List<ChatMessage>>() {
                    @Override
                    protected void onWarn(final int errorCode, final String errorMessage) {

                        if (listener == null)
                            return;

                        listener.dismiss();
                        listener.showMessage(errorMessage);
                    }

                    @Override
                    protected void onSuccess(List<ChatMessage> result) {

                        if (getActivity() != null && listener != null) {

                            appendMessages(result);

                            loadNewerMessages();
                            listener.dismiss();
                        }
                    }
                });
    }

    /**
     * Fetches the page before the first listed message. The lock makes the check and set of
     * loadingOlderMessages one step, so scroll events arriving during a load return early. It
     * reads row 0, so at least one row must be listed, which the scroll listener's page-size check
     * ensures.
     */
    private void loadOlderMessages() {

        synchronized (this.lock) {
            if (this.loadingOlderMessages)
                return;

            this.loadingOlderMessages = true;
        }

        this.chatRepository.loadOlderMessages(
                getClientHolder(),
                this.groupId,
                this.chatAdapter.getItem(0).id,
                new TaskCallback<List<ChatMessage>>() {
                    @Override
                    protected void onSuccess(List<ChatMessage> result) {

                        prependMessages(result);
                        // A full page clears the flag so further pages can load; a shorter page
                        // leaves it set, blocking the scroll listener until the second callback
                        // clears it.
                        loadingOlderMessages = result.size() != ChatDao.pageSize;

                        if (!loadingOlderMessages) {

                            messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

                            // While a quoted message is being searched for, markRead runs again
                            // after each page to check whether it is now listed or to load the
                            // next page.
                            if (scrollingToParent) {
                                markRead(pendingParentId);
                            }
                        }
                    }
                },
                new TaskCallback<List<ChatMessage>>() {
                    @Override
                    protected void onSuccess(List<ChatMessage> result) {

                        if (!result.isEmpty()) {
                            // This callback's page is reversed before prepending, while the first
                            // callback prepends its page as given.
                            Collections.reverse(result);
                            prependMessages(result);
                        }
                        else {
                            // no more older messages

                            messageList.setOnScrollListener(null);
                        }

                        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

                        if (scrollingToParent) {
                            markRead(pendingParentId);
                        }
                        loadingOlderMessages = false;
                    }

                    @Override
                    protected void onWarn(final int errorCode, String errorMessage) {

                        // Removes the scroll listener, so no further pages are requested until
                        // loadNewerMessages installs it again.
                        messageList.setOnScrollListener(null);

                        listener.showMessage(errorMessage);
                        loadingOlderMessages = false;
                    }
                });
    }

    /**
     * Monitor guarding the check and set of loadingOlderMessages.
     */
    private final Object lock = new Object();

    /**
     * Id of the quoted message markRead is searching for; re-checked after each older page.
     */
    private long pendingParentId;

    private EditText messageInput;
    /**
     * Package-private so UploadFileTask and UploadFileCallback can re-enable the send controls and
     * hide the progress bar.
     */
    Button sendButton;
    ProgressBar progressBar;
    Button attachButton;
    private ChatDao chatRepository;
    private ListView messageList;
    /**
     * scrollingToParent is true while older pages load to find a quoted message;
     * parentScrollAttempts counts those loads, and markRead gives up at 300.
     */
    private boolean scrollingToParent = false;
    private int parentScrollAttempts = 0;
    private ChatAdapter chatAdapter;

    /**
     * From the fragment arguments; when true, rows show the sender's society name next to the
     * sender.
     */
    private boolean enableSocietyName;

    private long currentUserId;
    private long societyId;
    private long groupId;
    /**
     * True when the member type for societyId is Admin; admins may delete messages of other
     * members.
     */
    private boolean currentUserIsAdmin;

    /**
     * Builds the fragment with its arguments; the groupId stored here is replaced by the host's
     * getGroupId() in onActivityCreated.
     */
    public static ChatFragment newInstance(long societyId, long groupId, boolean enableSocietyName) {
        ChatFragment fragment = new ChatFragment();

        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        args.putLong("groupId", groupId);
        args.putBoolean("enableSocietyName", enableSocietyName);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Turns the selected row into the pending reply: the mode is finished, the message is stored
     * in replyMessage and a preview is built with a null item, so buildAttachmentView shows the
     * server thumbnail for files. With an empty checked array the mode just ends.
     */
    private void replyToSelected(ActionMode mode) {
        SparseBooleanArray checked = messageList.getCheckedItemPositions().clone();

        if (checked.size() > 0) {
            int position = checked.keyAt(0);
            ChatAdapter.ChatItem item = chatAdapter.getItem(position);
            mode.finish();

            replyMessage = item;

            // put a view in parent layout
            View contentView = chatAdapter.buildAttachmentView(getLayoutInflater(), parentMessageLayout, null, item);
            parentMessageLayout.setVisibility(View.VISIBLE);
            removeAttachmentButton.setVisibility(View.VISIBLE);
            parentMessageLayout.removeAllViews();
            parentMessageLayout.addView(contentView);
        }
        else
            mode.finish();
    }

    /**
     * attachmentUri is the picked file or cropped image to send and attachmentName its display
     * name set by showAttachmentPreview; UploadFileTask reads both.
     */
    Uri attachmentUri;
    String attachmentName;

    /**
     * A visible progress bar means a send is in flight, so a second tap is ignored. Nothing is
     * sent when the trimmed text is empty and there is neither a file nor a contact selection.
     * Controls are disabled before any request and re-enabled by postMessage's callbacks or the
     * upload error paths.
     */
    private void sendMessage() {

        if (progressBar.getVisibility() == View.VISIBLE)
            // currently sending is in progress
            return;

        String chatWindowMessage = messageInput.getText().toString();
        if (chatWindowMessage.trim().isEmpty() &&
                attachmentUri == null &&
                selectedContacts == null)
            return;

        // prepare the message
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.groupId = groupId;
        chatMessage.societyId = societyId;
        chatMessage.message = chatWindowMessage;

        if (replyMessage != null) {
            chatMessage.parentId = replyMessage.id;
            chatMessage.parentMessage = replyMessage;
        }

        // we will send the message to server over next steps
        sendButton.setEnabled(false);
        attachButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // The list jumps to the last row so the sent message comes into view when it is added.
        messageList.setSelection(chatAdapter.getCount() - 1);

        // check if there is any attachment
        if (attachmentUri == null) {
            // no file attachment

            // check if there are contacts
            if (selectedContacts != null) {

                // include user selected contacts to share
                chatMessage.contact = new ArrayList<>();
                // Only checked entries are sent; name and company live on the first picked entry,
                // so they are copied to whichever entry ends up first. Example: unchecking the
                // mobile number of [Mobile, Home, Work] sends [Home, Work] with the name and
                // company set on Home.
                ChatContact firstContact = selectedContacts.get(0);
                int pos = 0;

                for (ChatContact contact : selectedContacts) {

                    if (contactChecked.get(pos))
                        chatMessage.contact.add((contact));

                    ++pos;
                }

                // With every entry unchecked the send is abandoned and the controls restored.
                if (chatMessage.contact.isEmpty()) {
                    sendButton.setEnabled(true);
                    attachButton.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
                    listener.showMessage("Please select at-least one contact");
                    return;
                }

                chatMessage.contact.get(0).displayName = firstContact.displayName;
                chatMessage.contact.get(0).company = firstContact.company;
            }

            // Attachment id 0 sends the message without a file.
            postMessage(chatMessage, 0);
        }
        else {
            // upload the file first

            Call<Long> uploadInitCall = getClientHolder().retrofit.create(FileCacheService.class).createFileCache();
            // With a file, the server first creates a file cache entry; UploadFileTask uploads the
            // content into it and UploadFileCallback then posts the message with that id.
            new UploadFileTask(this, uploadInitCall, getClientHolder(), null, chatMessage);
        }
    }

    /**
     * Sends the message to its group; on success it stores the server's copy, resets the composer
     * and adds the row, on error it restores the controls and shows the error. Package-private and
     * final so UploadFileCallback can call it after an upload.
     */
    final void postMessage(ChatMessage chatMessage, long attachmentId) {

        Call<ChatMessage> call =
                this.getClientHolder().retrofit.create(ChatService.class)
                        .sendChatMessage(chatMessage.groupId, chatMessage, attachmentId);

        //noinspection Convert2Diamond
        new ApiCallback<ChatMessage>(call, this.getClientHolder(), null) {

            @Override
            public void onSuccess(ChatMessage chatMessageResponse) {

                // The picked file is copied to the path chatFilePath gives for the server's
                // message, so formatMessage finds it later and the row shows as downloaded without
                // fetching it; a failed copy is ignored and leaves the file to be downloaded on
                // tap.
                if (attachmentUri != null) {
                    try {
                        ContentResolver mResolver = getActivity().getContentResolver();
                        // write chat attachment to a local file
                        InputStream stream = mResolver.openInputStream(attachmentUri);

                        if (stream != null) {
                            String localPath = DialogUtils.chatFilePath(getContext(), chatMessageResponse);
                            DialogUtils.copyStream(stream, new File(localPath));
                            stream.close();
                        }
                    }
                    catch (final IOException e) {
                        // ignore
                    }

                    attachmentUri = null;
                }

                // save response
                chatRepository.insertMessage(chatMessageResponse);
                selectedContacts = null;
                replyMessage = null;
                // The composer is reset only after success, so a failed send keeps the text,
                // attachment, contacts and reply for another try.
                parentMessageLayout.setVisibility(View.GONE);

                hideAttachmentPreview();
                hideContactSection();

                messageInput.setText("");
                addMessageToList(chatMessageResponse);

                Context context = getContext();

                // Broadcasts a local "action" intent with code 44 and the new message's id and
                // group to receivers elsewhere in the app.
                Intent intent = new Intent("action");
                intent.putExtra("code", 44);
                intent.putExtra("messageId", chatMessageResponse.id);
                intent.putExtra("groupId", chatMessageResponse.groupId);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                sendButton.setEnabled(true);
                attachButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(int errorCode, final String etextMessage) {

                sendButton.setEnabled(true);
                attachButton.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);
                listener.showMessage(etextMessage);
            }
        };
    }

    /**
     * Shares the message text and, when the attachment exists locally, the file through a
     * FileProvider URI with read permission granted; without a local file the share is plain text.
     * The chooser is started on the activity, and a missing target is ignored.
     */
    private void shareMessage(final ChatAdapter.ChatItem item) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        if (item.fileId > 0 && item.localPath == null) {
            item.localPath = formatMessage(item);
        }

        if (item.localPath == null || item.localPath.isEmpty()) {

            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            shareIntent.setType("text/plain");
        }
        else {

            File file = new File(item.localPath);
            Uri uri = FileProvider.getUriForFile(this.getActivity(),
                    AppConfig.fileProviderAuthority,
                    file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // The MIME type comes from the local path through resolveContentType.
            String mimeType = this.getRequestHelper().resolveContentType(item.localPath);

            shareIntent.setType(mimeType);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        if (item.message != null)
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.message);

        shareIntent = Intent.createChooser(shareIntent, "Share Message");

        try {
            this.getActivity().startActivity(shareIntent);
        }
        catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Copies the text of the row at the first key of the checked-state array, which is cloned
     * before mode.finish() changes the list's check state.
     */
    private void copyMessage(ActionMode mode) {
        SparseBooleanArray checked = messageList.getCheckedItemPositions().clone();
        int position = checked.keyAt(0);
        ChatAdapter.ChatItem item = this.chatAdapter.getItem(position);
        mode.finish();

        // When no clipboard service is available the user is told instead.
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
        if (clipboardManager == null)
            listener.showMessage("Cannot copy to clipboard");
        else {

            ClipData clipData = ClipData.newPlainText("Hearthly Chat Message", item.message);
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(getActivity(), "Copied", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * State for a share that waits on a download: the message waiting for write permission,
     * whether to share once the download ends, the row position to share and the action mode to
     * finish afterwards.
     */
    private ChatMessage pendingWriteMessage;
    private boolean pendingShareAfterDownload;
    private int pendingCheckedPosition;
    private ActionMode pendingShareActionMode;

    /**
     * Shares the selected row. A file not yet on disk is downloaded first: position and mode are
     * saved, the mode stays open, and downloadAttachment completes the share. Otherwise it shares
     * at once and finishes the mode.
     */
    private void shareSelected(ActionMode mode) {

        SparseBooleanArray checked = messageList.getCheckedItemPositions().clone();
        int position = checked.keyAt(0);
        ChatAdapter.ChatItem item = this.chatAdapter.getItem(position);

        if (item.fileId > 0) {

            if (item.localPath == null) {
                item.localPath = formatMessage(item);
            }

            if (item.localPath == null || item.localPath.isEmpty()) {

                pendingShareAfterDownload = true;
                pendingCheckedPosition = position;
                pendingShareActionMode = mode;

                this.ensureWritePermission(item);
                return;
            }

            shareMessage(item);
        }
        else
            shareMessage(item);

        mode.finish();
    }

    /**
     * Shows the picked contact on the composer only when its first entry has a type, that is when
     * at least one phone number was read. A contact selection replaces any file attachment. Each
     * entry becomes a checkbox, checked by default and tagged with its index, and contactChecked
     * gets a matching true.
     */
    private void showContactChoices() {

        if ((selectedContacts != null) && !selectedContacts.isEmpty() && selectedContacts.get(0).type != null) {
            attachmentUri = null;
            hideAttachmentPreview();

            removeAttachmentButton.setVisibility(View.VISIBLE);
            contactSection.setVisibility(View.VISIBLE);

            ChatContact contact = selectedContacts.get(0);
            contactNameView.setText(contact.displayName);

            if (contact.company != null) {
                contactCompanyView.setVisibility(View.VISIBLE);
                contactCompanyView.setText(contact.company);
            }
            else
                contactCompanyView.setVisibility(View.GONE);

            contactsLayout.removeAllViews();
            contactChecked = new ArrayList<>();
            int pos = 0;

            for (ChatContact chatContact : selectedContacts) {

                CheckBox chkContact = new CheckBox(getActivity());
                chkContact.setText(chatContact.type + ": " + chatContact.contact);
                chkContact.setChecked(true);
                chkContact.setTag(pos);
                chkContact.setOnCheckedChangeListener((b, checked) -> onContactCheckChanged(chkContact, b, checked));
                contactsLayout.addView(chkContact);
                contactChecked.add(true);
                ++pos;
            }
        }
    }

    /**
     * Downloads the attachment to the path chatFilePath gives for the message, the same path
     * formatMessage checks.
     */
    private void downloadAttachment(final ChatMessage origMessage) {

        final String localPath = DialogUtils.chatFilePath(getContext(), origMessage);
        final String downloadUrl = "rest/chat/messages/" + origMessage.id + "/attachment";

        new FileDownloadCallback(downloadUrl, localPath, getClientHolder(), null) {

            @Override
            protected void handleError(int errorCode, String errorMessage) {
                // On failure the row shows the failed label, and a waiting share is dropped with
                // its action mode finished.
                chatAdapter.markDownloadFailed(origMessage.id);
                chatAdapter.notifyDataSetChanged();

                if (pendingShareAfterDownload) {
                    pendingShareAfterDownload = false;
                    pendingShareActionMode.finish();
                }

                if (listener == null)
                    return;

                listener.showMessage(errorMessage);
            }

            @Override
            protected void onFileDownloaded() {

                // markDownloadStarted clears the flags and resets localPath so the refreshed row
                // re-reads the file from disk; a waiting share then runs for the saved position.
                chatAdapter.markDownloadStarted(origMessage.id);
                chatAdapter.notifyDataSetChanged();

                if (pendingShareAfterDownload) {
                    shareMessage(chatAdapter.getItem(pendingCheckedPosition));
                    pendingShareAfterDownload = false;
                    pendingShareActionMode.finish();
                }
            }
        };
    }

    /**
     * Shows the picked file on the composer; a file replaces any contact selection. Name and type
     * come from FilePicker.queryFileInfo, and without them the user is told and nothing more is
     * filled in. Only .png, .jpg and .jpeg names get an image preview.
     */
    private void showAttachmentPreview() {

        selectedContacts = null;
        hideContactSection();

        fileTypeImage.setVisibility(View.VISIBLE);
        fileNameView.setVisibility(View.VISIBLE);
        removeAttachmentButton.setVisibility(View.VISIBLE);

        FileInfo fileInfo = FilePicker.queryFileInfo(getActivity().getContentResolver(), this.getRequestHelper(),
                attachmentUri);
        if (fileInfo == null) {
            listener.showMessage("Cannot get file details");
            return;
        }

        attachmentName = fileInfo.fileName;
        fileNameView.setText(attachmentName);
        RequestManagers.forFragment(this).load(DialogUtils.fileTypeIcon(attachmentName)).into(fileTypeImage);

        String filename = attachmentName.toLowerCase();
        if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
            RequestManagers.forFragment(this).load(attachmentUri).into(attachmentPreview);
            attachmentPreview.setVisibility(View.VISIBLE);
        }
        else
            attachmentPreview.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the attach toolbar with a slide animation; hidden means INVISIBLE, not GONE,
     * so it keeps its space.
     */
    private void toggleAttachToolbar() {

        Animation animation;
        if (attachToolbar.getVisibility() == View.VISIBLE) {
            // hide the view

            animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
            attachToolbar.startAnimation(animation);
            attachToolbar.setVisibility(View.INVISIBLE);
        }
        else {
            // show the view

            animation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
            attachToolbar.startAnimation(animation);
            attachToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles results for the file chooser (code 9), the image cropper (code 203) and the contact
     * picker (code 2); each one fills either attachmentUri or selectedContacts and shows it on the
     * composer.
     */
    @Override
    public void onPendingResult(int code, int resultCode, Intent data) {
        if (code == 9 && data != null) {
            // from file browser

            List<Uri> uris = FilePicker.getUrisFromIntent(data);
            // Each returned URI is assigned and previewed in turn, so with several picks only the
            // last one stays attached.
            for (Uri uri : uris) {
                attachmentUri = uri;

                showAttachmentPreview();
            }
        }
        else if (code == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                attachmentUri = result.getUri();

                showAttachmentPreview();
            }
            else if (resultCode == 204 && result != null) {
                // cropping failed
                Exception error = result.getError();

                // A resultCode of 204 with a non-null result carries the cropper's error, whose
                // message is shown.
                listener.showMessage(error.getMessage());
            }
        }
        else if (resultCode == Activity.RESULT_OK && code == 2 && data != null) {
            // from contact picker

            Uri uri = data.getData();
            if (uri != null) {
                Context context = getActivity();
                if (context != null) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    Cursor phones = resolver.query(uri, null, null, null, null);
                    if (phones != null) {
                        try {
                            if (phones.moveToFirst()) {
                                // The picked row gives only the contact id; name, phone numbers
                                // and company are read from that contact's rows in the Data table,
                                // one row per data item told apart by MIMETYPE.
                                long contactId = phones.getLong(phones.getColumnIndex(ContactsContract.Contacts._ID));
                                String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;

                                Uri dataUri = ContactsContract.Data.CONTENT_URI;
                                Cursor detailCursor = getActivity().getContentResolver().query(dataUri, null, selection, null, null);
                                if (detailCursor != null) {

                                    try {

                                        if (detailCursor.moveToFirst()) {
                                            String mime;

                                            // phoneNumbers removes repeats: a number stored as
                                            // both Mobile and Home is listed once, under the type
                                            // seen first.
                                            Set<String> phoneNumbers = new HashSet<>();

                                            // read contact name
                                            ChatContact chatContact = new ChatContact();
                                            // The display name is read from the first data row and
                                            // stored on the first entry, which later also takes
                                            // the first phone number.
                                            chatContact.displayName = detailCursor.getString(detailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME));
                                            this.selectedContacts = new ArrayList<>();
                                            this.selectedContacts.add(chatContact);
                                            String phoneNumber;
                                            String phoneType;

                                            do {

                                                mime = detailCursor.getString(detailCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                                                if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

                                                    phoneType = null;
                                                    phoneNumber = null;

                                                    // Only home, work, mobile, work mobile, other and
                                                    // car numbers are kept; other phone types are
                                                    // skipped.
                                                    switch (detailCursor.getInt(detailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) {
                                                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                                            phoneType = "Home";
                                                            phoneNumber = detailCursor.getString(detailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                            break;
                                                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                                            phoneType = "Work";
                                                            phoneNumber = detailCursor.getString(detailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                            break;
                                                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                                            phoneType = "Mobile";
                                                            phoneNumber = detailCursor.getString(detailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                            break;
                                                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                                            phoneType = "Work Mobile";
                                                            phoneNumber = detailCursor.getString(detailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                            break;
                                                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                                            phoneType = "Other";
                                                            phoneNumber = detailCursor.getString(detailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                            break;
                                                        case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                                                            phoneType = "Car";
                                                            phoneNumber = detailCursor.getString(detailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                            break;
                                                        default: break;
                                                    }

                                                    if (phoneType != null && phoneNumber != null && !phoneNumbers.contains(phoneNumber)) {

                                                        if (chatContact.type == null) {
                                                            chatContact.contact = phoneNumber;
                                                            chatContact.type = phoneType;
                                                        }
                                                        else {

                                                            ChatContact item = new ChatContact();
                                                            item.type = phoneType;
                                                            item.contact = phoneNumber;
                                                            this.selectedContacts.add(item);
                                                        }

                                                        phoneNumbers.add(phoneNumber);
                                                    }
                                                }
                                                else if (mime.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                                                    // The company comes from an organization row; when
                                                    // there are several, the last one read wins.
                                                    chatContact.company = detailCursor.getString(detailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                                                }
                                            } while (detailCursor.moveToNext());
                                        }
                                    }
                                    finally {
                                        detailCursor.close();
                                    }
                                }
                            }
                        }
                        finally {
                            phones.close();
                        }

                        // Runs whenever the contact query returned a cursor, even if no data rows
                        // were found; showContactChoices then shows nothing.
                        showContactChoices();
                    }
                }
            }
        }
    }

    /**
     * Runs after onCreateView, so the views exist. It builds the adapter with the directory
     * permission, sets up one-row selection through the modal choice mode, wires the clicks, takes
     * the group id from the host, starts loading and registers for notifications, which onDestroy
     * undoes.
     */
    @Override
    public void onActivityCreated(Bundle viewLifecycleOwner) {
        super.onActivityCreated(viewLifecycleOwner);

        PermissionDetails memberDetail = SessionHelper.getPermissions(getContext(), societyId);
        SocietyPermissions permissions = memberDetail.permissions;

        this.chatAdapter = new ChatAdapter(getActivity(), this, permissions.canManageDirectory());

        messageList.setAdapter(chatAdapter);
        messageList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        // The action menu offers reply, copy, share and delete for the single selected row.
        messageList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_reply) {
                    replyToSelected(mode);
                    return true;
                }

                if (item.getItemId() == R.id.action_copy) {
                    copyMessage(mode);
                    return true;
                }

                if (item.getItemId() == R.id.action_share) {
                    shareSelected(mode);
                    return true;
                }

                if (item.getItemId() == R.id.action_delete) {

                    // Deletion asks for confirmation first; the selected row is read only when the
                    // dialog is acknowledged.
                    DialogUtils.MessageListener deleteListener = new DialogUtils.MessageListener() {

                        @Override
                        public void onAcknowledged() {

                            SparseBooleanArray checked = messageList.getCheckedItemPositions().clone();
                            int position = checked.keyAt(0);
                            ChatAdapter.ChatItem item = chatAdapter.getItem(position);
                            mode.finish();

                            listener.showCurrentProgress();
                            String url = "rest/societies/" + societyId + "/chat/message/" + item.id;

                            // Sends the delete request for the message in this society; success
                            // rewrites the row locally instead of reloading.
                            new ApiTask(url, getClientHolder(), null) {
                                @Override
                                protected void onSuccess() {

                                    // mark item as deleted
                                    item.message = "[Message Deleted By " + SessionHelper.loadUser(getContext()).name +"]";
                                    // The row becomes a plain notice naming the current user, with
                                    // file and contacts removed, so updateMessage gives it a text
                                    // layout; the repository copy is updated through
                                    // deleteMessage.
                                    item.thumbnailId = item.fileId = 0;
                                    item.contact = new ArrayList<>();
                                    item.deletedBy = currentUserId;
                                    chatRepository.deleteMessage(item);
                                    chatAdapter.updateMessage(item);

                                    // Broadcasts a local "action" intent with code 25 to receivers
                                    // elsewhere in the app.
                                    Intent intent = new Intent("action");
                                    intent.putExtra("code", 25);
                                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                    listener.dismiss();
                                }

                                @Override
                                protected void onError(int errorCode, String errorMessage) {
                                    listener.showMessage(errorMessage);
                                    listener.dismiss();
                                }
                            };

                        }
                    };

                    DialogUtils.showMessageDialog(
                            getContext(),
                            "Delete Message",
                            "Message will be deleted for all members.\n\nAre you sure?",
                            true,
                            deleteListener);
                    return true;
                }

                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // A new selection drops any share that was waiting on a download.
                pendingShareAfterDownload = false;
                mode.getMenuInflater().inflate(R.menu.menu_chat_multiselect, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                messageInput.setHint(getString(R.string.message));
                pendingShareAfterDownload = false;
                activeActionMode = null;
                isCopyEnabled = true;
                isDeleteEnabled = true;
                lastCheckedPosition = -1;
            }

            // lastCheckedPosition is the selected row, unchecked when another is chosen; the two
            // flags record which menu items are visible so the menu is invalidated only when they
            // change.
            private int lastCheckedPosition = -1;
            private boolean isCopyEnabled = true;
            private boolean isDeleteEnabled = true;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // Checking a row unchecks the previous one, so at most one row stays selected; the
                // input hint switches to a reply prompt naming the row's sender.
                if (checked) {
                    if (lastCheckedPosition >= 0)
                        messageList.setItemChecked(lastCheckedPosition, false);

                    lastCheckedPosition = position;

                    ChatAdapter.ChatItem item = chatAdapter.getItem(position);
                    messageInput.setHint(getString(R.string.reply_to_chat, item.senderName));

                    activeActionMode = mode;

                    // Copy is offered only for rows without a file; delete only for undeleted
                    // messages that this user sent, or for any undeleted message when the user is
                    // an admin.
                    boolean enableCopy = item.fileId <= 0;
                    boolean enableDelete = item.deletedBy <= 0 && (item.addedBy == currentUserId || currentUserIsAdmin);

                    if ((enableCopy != isCopyEnabled) || (enableDelete != isDeleteEnabled)) {

                        isCopyEnabled = enableCopy;
                        isDeleteEnabled = enableDelete;
                        mode.invalidate();
                    }
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // show/hide delete or copy options
                menu.findItem(R.id.action_copy).setVisible(isCopyEnabled);
                menu.findItem(R.id.action_delete).setVisible(isDeleteEnabled);

                return false;
            }
        });

        messageList.setOnItemClickListener((adapterView, view, i, l) -> onMessageClick(adapterView, view, i, l));
        sendButton.setOnClickListener(view -> onSendClick(view));
        attachButton.setOnClickListener(view -> onAttachClick(view));
        removeAttachmentButton.setOnClickListener(view -> onRemoveAttachmentClick(view));

        // The group id from the host replaces the one from the arguments before the unread count
        // is initialised and messages load.
        groupId = listener.getGroupId();
        chatRepository.initUnreadCount(groupId, societyId);

        // attach clicks
        attachFileButton.setOnClickListener(x -> onAttachFileClick(x));
        attachPhotoButton.setOnClickListener(x -> onAttachPhotoClick(x));
        attachContactButton.setOnClickListener(x -> onAttachContactClick(x));

        // Typing while a row is selected turns the selection into a reply and ends the action
        // mode.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (activeActionMode != null) {
                    replyToSelected(activeActionMode);
                    activeActionMode = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The adapter and listeners must be in place before this call, since the load callbacks
        // append to chatAdapter.
        loadLatestMessages();
        NotificationDispatcher.getInstance().addListener(this);
    }

    public void ensureWritePermission(ChatMessage message) {

        // Request code 8 resumes the download of the saved message in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            // The message is kept so onRequestPermissionsResult can start its download once the
            // permission is granted.
            pendingWriteMessage = message;
        }
        else
            downloadAttachment(message);
    }

    /**
     * The hosting activity, set in onAttach and cleared in onDetach; several callbacks check it
     * for null because requests can finish after detaching.
     */
    ChatFragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ChatFragmentListener) {
            listener = (ChatFragmentListener) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reads the arguments written by newInstance, the logged-in user's id and the chat table used
     * as the local message repository.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        this.societyId = args.getLong("societyId");
        this.enableSocietyName = args.getBoolean("enableSocietyName");
        this.groupId = args.getLong("groupId");

        this.currentUserId = SessionHelper.loadUser(getContext()).id;

        chatRepository = getDbHelper().getChatTable();
    }

    /**
     * Returns the absolute path of the message's downloaded file, or an empty string when nothing
     * exists at the path chatFilePath gives. Adapter and fragment cache the result in
     * ChatItem.localPath and treat an empty string as not downloaded.
     */
    @Override
    public String formatMessage(ChatMessage message) {

        File file = new File(DialogUtils.chatFilePath(getContext(), message));
        if (file.exists())
            return file.getAbsolutePath();

        return "";
    }

    /**
     * Opens the dialler with the number filled in rather than placing the call; without a dialler
     * a short toast is shown.
     */
    @Override
    public void dialPhone(String number) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            startActivity(callIntent);
        }
        catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(getActivity(), this.getString(R.string.no_call_app), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the chat layout and keeps its views; send and attach stay disabled until
     * appendMessages runs for the first loaded page. Admin status is read here from the stored
     * permissions for societyId.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        messageList = view.findViewById(R.id.messageList);
        messageInput = view.findViewById(R.id.discussion_message);
        sendButton = view.findViewById(R.id.buttonSend);
        progressBar = view.findViewById(R.id.progressBar);
        attachButton = view.findViewById(R.id.attachItem);
        attachmentPreview = view.findViewById(R.id.attachmentPreview);
        fileTypeImage = view.findViewById(R.id.fileTypeImage);
        fileNameView = view.findViewById(R.id.fileName);
        removeAttachmentButton = view.findViewById(R.id.removeAttachment);
        attachToolbar = view.findViewById(R.id.attachItemToolbar);
        attachFileButton = view.findViewById(R.id.attachFile);
        attachPhotoButton = view.findViewById(R.id.attachPhoto);
        attachContactButton = view.findViewById(R.id.attachContact);
        contactSection = view.findViewById(R.id.contactSection);
        contactsLayout = view.findViewById(R.id.contacts);
        contactNameView = view.findViewById(R.id.contactName);
        contactCompanyView = view.findViewById(R.id.contactCompany);
        parentMessageLayout = view.findViewById(R.id.parentMessage);

        sendButton.setEnabled(false);
        attachButton.setEnabled(false);

        PermissionDetails memberDetail = SessionHelper.getPermissions(getContext(), societyId);
        this.currentUserIsAdmin = memberDetail.permissions.memberType == SocietyMemberType.Admin;
        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Balances the addListener call in onActivityCreated.
        NotificationDispatcher.getInstance().removeListener(this);
    }

    @Override
    public void onDestroyView() {

        // Before the view goes away, a local "action" broadcast with code 30 and the group id is
        // sent.
        Intent intent = new Intent("action");
        intent.putExtra("code", 30);
        intent.putExtra("chatGroupId", groupId);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public String getUserName(long id) {
        return listener.getUserName(id);
    }

    /**
     * Scrolls to a quoted message, loading older pages until it is listed. Each miss sets
     * scrollingToParent, keeps the id and calls loadOlderMessages, whose callbacks call back here;
     * after 300 misses the search stops with a message. A hit clears the search state and
     * smooth-scrolls to the row.
     */
    @Override
    public void markRead(long messageId) {

        // Progress shown for the previous search step is dismissed before checking again.
        if (scrollingToParent)
            listener.dismiss();

        if (chatAdapter.containsMessage(messageId)) {
            scrollingToParent = false;
            parentScrollAttempts = 0;

            // scroll to the parent message
            messageList.smoothScrollToPosition(this.chatAdapter.indexOfMessage(messageId));
        }
        else {
            // load older messages to find the parent message

            scrollingToParent = true;
            ++parentScrollAttempts;

            if (parentScrollAttempts >= 300) {
                // give up searching

                scrollingToParent = false;
                parentScrollAttempts = 0;

                listener.showMessage("Parent message not found");
            }
            else {

                listener.showCurrentProgress();
                this.pendingParentId = messageId;

                this.loadOlderMessages();
            }
        }
    }

    /**
     * Requests a server translation into the device language and shows it in place of the text.
     */
    @Override
    public void translateMessage(long messageId) {

        // request a translation of the message
        listener.showCurrentProgress();

        // The target language is the device's, the same value the adapter compares with to hide
        // the translate button.
        String lang = Locale.getDefault().getLanguage();
        Call<ChatMessage> call = this.getClientHolder().retrofit.create(ChatService.class)
                .translateMessage(this.societyId,
                        messageId,
                        lang);

        new ApiCallback<ChatMessage>(call, getClientHolder(), null) {

            @Override
            public void onSuccess(ChatMessage message) {

                // update the UI
                chatAdapter.markEdited(message);
                chatAdapter.notifyDataSetChanged();

                listener.dismiss();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.dismiss();
                listener.showMessage(errorMessage);
            }
        };
    }

    /**
     * The group's unread count is initialised again on each pause, as it is when the activity is
     * created.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.chatRepository.initUnreadCount(groupId, societyId);
    }

    /**
     * Handling is posted with runOnUiThread because it touches the list. Chat notifications are
     * consumed by returning true; deletions are handled but return false, as does every other
     * type.
     */
    @Override
    public boolean onNotification(Notification notification, Object payload) {

        if (notification.notificationType == NotificationType.Chat) {
            getActivity().runOnUiThread(() -> this.onChatNotification(payload, notification));

            return true;
        }

        if (notification.notificationType == NotificationType.ChatDeleted) {

            final ChatMessage chatMessage = (ChatMessage) payload;
            if (chatMessage.id > 0)
                getActivity().runOnUiThread(() -> this.onChatDeleted(chatMessage));
        }

        return false;
    }

    /**
     * Opens the local file with DocumentOpener, passing the stored file type.
     */
    public void openAttachment(String path, String fileType) {
        DocumentOpener.openFileFromPath(getActivity(),
                path,
                fileType);
    }

    /**
     * Called from avatar taps: it loads the member record through the member table and, on
     * success, opens ViewSocietyMemberActivity for that user and society.
     */
    @Override
    public void warnUser(final long userId) {

        getDbHelper().getMemberTable().getMember(this::getClientHolder, this.societyId, userId, new TaskCallback<SocietyMemberDetail>() {
            @Override
            protected void onSuccess(SocietyMemberDetail result) {

                Intent intent = new Intent(getContext(), ViewSocietyMemberActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            }
        });
    }

    /**
     * Once granted, request 7 opens the file chooser and request 6 the contact picker; request 8
     * downloads the saved message and clears it. Denials do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 7 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FilePicker.startFilePickerFromFragment(this);
        }
        else if (requestCode == 8) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                    pendingWriteMessage != null) {

                downloadAttachment(pendingWriteMessage);
                pendingWriteMessage = null;
            }
        }
        else if (requestCode == 6 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickContact();
        }
    }
}
