/*
 * Lets a user view and edit a chat group: its photo, title, description, the two posting switches
 * and its participant list. onCreate fetches the group, then uses the society permissions and the
 * group's creator to decide which controls are live, creates the member adapter and starts
 * loadMembers; the adapter must exist before any picker or removal path runs. Members are fetched
 * in pages of 20, and a scroll listener calls loadMoreMembers, with the loadingMembers flag
 * preventing duplicate page requests. Edits go through updateGroup or addMember, and each success
 * reloads the member list from its first page.
 */
package com.branenex.app;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.ChatService;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.RequestTracker;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.branenex.model.Apartment;
import com.branenex.model.ChatGroup;
import com.branenex.model.ChatGroupMember;
import com.branenex.model.FileInfo;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyPermissions;

import retrofit2.Call;

import java.io.InputStream;
import java.util.List;

import okhttp3.MultipartBody;

/**
 * Serves as the click listener for the header and add-participant controls and as
 * ChatMemberAdapter's remove callback.
 */
public class ManageChatGroup extends BaseActivity implements View.OnClickListener, ChatMemberAdapter.ChatMemberRemoveListener {
    /**
     * Both ids come from the launching intent and default to 0 when missing; every request in this
     * class uses them.
     */
    private long societyId;
    private long groupId;
    private ListView membersList;
    private ChatMemberAdapter memberAdapter;
    /**
     * Replaced on each group fetch and each updateGroup success; title, description and switch
     * edits are written into it before it is sent back.
     */
    private ChatGroup chatGroup;
    private ImageView photoView;
    private ImageView photoEditButton;
    private View photoEditHint;
    private TextView titleView;
    private Button addMemberButton;
    private TextView descriptionView;
    private SwitchCompat ownerPostSwitch;
    private SwitchCompat tenantPostSwitch;
    private ErrorHandler errorPresenter;
    /**
     * Guards the check-and-set of loadingMembers in loadMoreMembers.
     */
    private final Object loadLock = new Object();
    /**
     * True while a member page request is outstanding; the success and error paths of both loaders
     * set it back to false.
     */
    private transient boolean loadingMembers;

    private void showBlockPicker() {
        BlockPickerDialog blockPickerDialog = BlockPickerDialog.newInstance(societyId, true, false);
        blockPickerDialog.setListener(new BlockPickerDialog.BlockPickerListener() {
            @Override
            public void onCancelled() {

            }

            @Override
            public void onBlockSelected(SocietyBuilding block, String filterName) {
                // check whether the block was added already
                if (isMemberAdded((short) 2, block.id, "You have already added this block"))
                    return;

                // A block is stored as member type 2, keyed by the block id and named with the
                // filter name the picker returned.
                ChatGroupMember member = new ChatGroupMember();
                member.memberType = 2;
                member.memberId = block.id;
                member.name = filterName;
                member.groupId = groupId;
                addMember(member);
            }

            // Errors reported by the block picker are dropped without any message.
            @Override
            public void onError(String error) {

            }
        });
        blockPickerDialog.show(getSupportFragmentManager(), "blockPicker");
    }

    private void showFlatPicker() {
        ApartmentPickerFragment apartmentPickerFragment = ApartmentPickerFragment.newInstance(
                societyId, 0, true, false);
        apartmentPickerFragment.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
            @Override
            public void onError(String error) {
                errorPresenter.showError(error);
            }

            @Override
            public void onApartmentSelected(Apartment apt) {
                // first check whether the block of the flat was already added
                if (apt.buildingId > 0) {
                    // check if the block already added
                    if (isMemberAdded((short) 2, apt.buildingId, "You have already added block of this flat"))
                        return;
                }
                // This check runs only after the block check passes, so for a flat whose block is
                // already a member the block message is the one shown. Flats are stored as type 1.
                if (isMemberAdded((short) 1, apt.id, "You have already added this flat"))
                    return;

                ChatGroupMember member = new ChatGroupMember();
                member.memberType = 1;
                member.memberId = apt.id;
                member.name = apt.shortName;
                member.groupId = groupId;
                addMember(member);
            }
        });
        apartmentPickerFragment.show(getSupportFragmentManager(), "flatPicker");
    }

    private void showUserPicker() {
        SocietyMemberPicker memberPicker = SocietyMemberPicker.newInstance(societyId, false, 0, false);
        memberPicker.setListener(new SocietyMemberPicker.MemberSelectionListener() {
            @Override
            public void onMemberSelected(SocietyMemberDetail member, String role, String paidUpdate) {
                // Users are stored as type 7 keyed by the user id, and the role string from the
                // picker becomes the member name.
                if (isMemberAdded((short) 7, member.userInfo.id, "You have already added this member"))
                    return;

                ChatGroupMember chatGroupMember = new ChatGroupMember();
                chatGroupMember.memberType = 7;
                chatGroupMember.memberId = member.userInfo.id;
                chatGroupMember.name = role;
                chatGroupMember.groupId = groupId;
                addMember(chatGroupMember);
            }
        });
        memberPicker.show(getSupportFragmentManager(), "userPicker");
    }

    /**
     * Loads the first page (starting value 0, size 20) and replaces whatever the adapter held, so
     * callers use it as a full refresh after any change.
     */
    private void loadMembers() {
        // Set before the request so a scroll-triggered loadMoreMembers cannot start another page
        // while this one is pending.
        loadingMembers = true;
        Call<List<ChatGroupMember>> listCall
                = initState().loadingDialog.createService(ChatService.class)
                .getChatGroupMembers(societyId, groupId, 0, 20);
        new ApiCallback<List<ChatGroupMember>>(listCall, initState(), this) {
            // Attached only when the first page comes back full; loadMoreMembers removes it once a
            // short page or an error shows there is nothing more to fetch.
            private void attachScrollListener() {
                membersList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {

                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // With no visible rows there is no position to compare against the end of
                        // the list.
                        if (visibleItemCount == 0)
                            return;
                        // Fires once the last visible row is within 4 rows of the end,
                        // e.g. rows 0-15 visible of 20 total; loadingMembers keeps a page
                        // from being requested twice.
                        if (firstVisibleItem + (visibleItemCount) >= totalItemCount - 4) {
                            loadMoreMembers();
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                loadingMembers = false;
                errorPresenter.showError(error);
            }

            @Override
            public void onSuccess(List<ChatGroupMember> members) {
                // show the posting switches that apply to this group type
                if (members.size() <= 1) {
                    // Runs only when at most one member came back; a group type outside 0 to 5
                    // leaves both switches as they were.
                    switch (chatGroup.groupType) {
                        case 0:
                        case 1:
                        case 2:
                            ownerPostSwitch.setVisibility(View.VISIBLE);
                            tenantPostSwitch.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            ownerPostSwitch.setVisibility(View.GONE);
                            tenantPostSwitch.setVisibility(View.GONE);
                            break;
                        case 4:
                            ownerPostSwitch.setVisibility(View.VISIBLE);
                            tenantPostSwitch.setVisibility(View.GONE);
                            break;
                        case 5:
                            ownerPostSwitch.setVisibility(View.VISIBLE);
                            tenantPostSwitch.setVisibility(View.VISIBLE);
                            break;
                    }
                }

                // setSourceItems replaces the items instead of appending, which is why a reload
                // after an add or a remove starts from a clean list.
                memberAdapter.setSourceItems(members);
                memberAdapter.notifyDataSetChanged();
                // A page of exactly 20 may still be the last one; the next request then returns
                // fewer than 20 and the listener is removed.
                if (members.size() >= 20) {
                    // there might be more
                    runOnUiThread(() -> attachScrollListener());
                }
                // Cleared after the adapter is updated, so a page request that follows reads the
                // new last item.
                loadingMembers = false;
            }
        };
    }

    /**
     * Scans a copy of the adapter items; on the first member with the same type and id it shows
     * errorMessage as a toast and returns true, so callers only need to return.
     */
    private boolean isMemberAdded(short memberType, long memberId, String errorMessage) {
        List<ChatGroupMember> chatGroupMembers = memberAdapter.getItemsCopy();
        for (ChatGroupMember member : chatGroupMembers) {
            if (member.memberType == memberType && member.memberId == memberId) {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        return false;
    }

    /**
     * Used after a removal: fetches the group again, stores it and then reloads members, so the
     * switch-visibility logic sees the current group type. The header text and photo are not
     * refreshed here.
     */
    private void loadGroup() {
        Call<ChatGroup> groupCall
                = initState().loadingDialog.createService(ChatService.class)
                .getChatGroup(societyId, groupId);
        new ApiCallback<ChatGroup>(groupCall, initState(), this) {
            @Override
            public void onError(int code, String error) {
                errorPresenter.showError(error);
            }

            @Override
            public void onSuccess(ChatGroup chatGroup) {
                ManageChatGroup.this.chatGroup = chatGroup;
                loadMembers();
            }
        };
    }

    /**
     * The index follows the order of the addChatMemberTypes entries: 0 adds type 5 at most once, 1
     * and 2 add types 3 and 4 directly, and 3 to 5 open the block, flat and user pickers. Any
     * other index does nothing.
     */
    private void onAddMemberTypeSelected(DialogInterface dialog, int index) {
        switch (index) {
            case 0:
                List<ChatGroupMember> currentMembers = memberAdapter.getItemsCopy();
                for (ChatGroupMember member : currentMembers) {
                    // Only type 5 is checked for duplicates in this method; types 3 and 4 are sent
                    // again on every tap.
                    if (member.memberType == 5) {
                        Toast.makeText(this, "You have already added all members", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                ChatGroupMember allMember = new ChatGroupMember();
                allMember.memberType = 5;
                allMember.groupId = groupId;
                addMember(allMember);
                break;
            case 1:
                ChatGroupMember ownerMember = new ChatGroupMember();
                ownerMember.memberType = 3;
                ownerMember.groupId = groupId;
                addMember(ownerMember);
                break;
            case 2:
                ChatGroupMember adminMember = new ChatGroupMember();
                adminMember.memberType = 4;
                adminMember.groupId = groupId;
                addMember(adminMember);
                break;
            case 3:
                showBlockPicker();
                break;
            case 4:
                showFlatPicker();
                break;
            case 5:
                showUserPicker();
                break;
        }
    }

    /**
     * Fetches the next 20 members after the last row in the adapter and appends them; it is called
     * only from the scroll listener.
     */
    private void loadMoreMembers() {
        // With no item loaded there is no last id to continue from.
        if (memberAdapter.isEmpty())
            return;

        // The check and the set happen together under the lock, so two scroll events cannot both
        // pass the test.
        synchronized (loadLock) {
            if (loadingMembers)
                return;
            loadingMembers = true;
        }
        // The last loaded member's id takes the place of the 0 used for the first page; for
        // example, if the last row has id 540, the request passes 540 with page size 20.
        ChatGroupMember last = memberAdapter.getItem(memberAdapter.getCount() - 1);
        Call<List<ChatGroupMember>> listCall
                = initState().loadingDialog.createService(ChatService.class)
                .getChatGroupMembers(societyId, groupId, last.id, 20);
        new ApiCallback<List<ChatGroupMember>>(listCall, initState(), null) {
            @Override
            public void onError(int code, String error) {
                // Removing the listener on error stops further scrolling from requesting the same
                // page again; the next full reload attaches it again if the first page is full.
                membersList.setOnScrollListener(null);
                errorPresenter.showError(error);
                loadingMembers = false;
            }

            @Override
            public void onSuccess(List<ChatGroupMember> members) {
                // A page shorter than 20 marks the end of the list, e.g. 7 rows means no further
                // requests.
                if (members.size() < 20) {
                    membersList.setOnScrollListener(null);
                }
                memberAdapter.addAllItems(members);
                loadingMembers = false;
            }
        };
    }

    /**
     * Sends the whole chatGroup object with recentCacheId, which is 0 for title, description and
     * switch edits and is the upload cache id after a new photo. On success it refreshes the
     * description, members and photo and announces the change.
     */
    private void updateGroup(long recentCacheId) {
        RequestTracker retrofit = initState();
        Call<ChatGroup> groupCall
                = retrofit.loadingDialog.createService(ChatService.class)
                .createChatGroup(societyId, chatGroup, recentCacheId);
        new ApiCallback<ChatGroup>(groupCall, initState(), this) {
            @Override
            public void onError(int code, String error) {
                errorPresenter.showError(error);
            }

            @Override
            public void onSuccess(ChatGroup chatGroup) {
                // The server's copy replaces the local one, so later edits start from the saved
                // state.
                ManageChatGroup.this.chatGroup = chatGroup;
                // A missing or empty description gets a placeholder, so the tappable description
                // field is never blank.
                if (ManageChatGroup.this.chatGroup.description == null ||
                        ManageChatGroup.this.chatGroup.description.isEmpty()) {
                    descriptionView.setText("<< No Description >>");
                } else {
                    descriptionView.setText(ManageChatGroup.this.chatGroup.description);
                }
                loadMembers();
                // The signature comes from modifiedOn, which differs after each save, so the image
                // loader fetches the new photo instead of reusing a cached one. The full photo is
                // loaded here, while onCreate loads the thumbnail.
                RequestManagers.forFragmentActivity(ManageChatGroup.this)
                        .load(ApiSession.getInstance().getBaseUrl() + "/rest/chat/" + groupId + "/photo")
                        .signature(new LongCacheKey(chatGroup.modifiedOn.getTime()))
                        .into(photoView);

                // notify local listeners that the group has changed
                Intent intent = new Intent("action");
                // Receivers of this local broadcast read code 25 and operation "manage" together
                // with the updated group; the action string itself is the generic "action".
                intent.putExtra("code", 25);
                intent.putExtra("operation", "manage");
                intent.putExtra("group", chatGroup);
                LocalBroadcastManager.getInstance(ManageChatGroup.this).sendBroadcast(intent);
                Toast.makeText(ManageChatGroup.this, "Changes Saved", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Posts one member and on success reloads the list from its first page instead of inserting
     * the returned member.
     */
    private void addMember(ChatGroupMember groupMember) {
        Call<ChatGroupMember> addCall
                = initState().loadingDialog.createService(ChatService.class)
                .addChatGroupMember(groupMember, societyId, groupId);
        new ApiCallback<ChatGroupMember>(addCall, initState(), this) {
            @Override
            public void onError(int code, String error) {
                errorPresenter.showError(error);
            }

            @Override
            public void onSuccess(ChatGroupMember chatGroupMember) {
                loadMembers();
            }
        };
    }

    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 203 is handled, and its data is read as a crop result. RESULT_OK
        // starts a chain: create a file cache, resolve the type, open the stream, upload, then
        // call updateGroup with the cache id.
        if (requestCode == 203) {
            CropImageView.CropResult cropResult = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri fileUri = cropResult.getUri();

                RequestTracker retrofit = initState();
                Call<Long> createCacheCall
                        = retrofit.loadingDialog.createService(FileCacheService.class).createFileCache();
                new ApiCallback<Long>(createCacheCall, initState(), this) {
                    @Override
                    public void onError(int code, String error) {
                        errorPresenter.showError(error);
                    }

                    @Override
                    public void onSuccess(Long cacheId) {
                        ContentResolver contentResolver = getContentResolver();
                        // A content resolver may return no type; for a file URI the type is then
                        // guessed from the path, and any other scheme stops the upload with an
                        // error.
                        String fileType = contentResolver.getType(fileUri);
                        if (fileType == null) {
                            // some applications return null
                            // فایل محلی ولی نوع فایل نداریم
                            String fileScheme = fileUri.getScheme();
                            if (fileScheme != null && fileScheme.equalsIgnoreCase("file")) {
                                fileType = DialogUtils.createMimeTypeResolver()
                                        .resolveContentType(fileUri.getPath());
                            } else {
                                errorPresenter.showError("Cannot get the file type");
                                return;
                            }
                        }

                        // open the stream for the file
                        InputStream inputStream = null;
                        // An exception while opening is swallowed and handled the same way as a
                        // null stream by the check below.
                        try {
                            inputStream = contentResolver.openInputStream(fileUri);
                        } catch (Exception ignored) {

                        }
                        if (inputStream == null) {
                            errorPresenter.showError("Failed to get image data.");
                            return;
                        }

                        RequestTracker retrofit = initState();
                        FileCacheService fileCacheService
                                = retrofit.loadingDialog.createService(FileCacheService.class);
                        // The uploaded part is named chat_group_ plus the group id plus .jpeg
                        // whatever type was resolved, e.g. chat_group_12.jpeg for group 12.
                        MultipartBody.Part streamPart = FileUtils.streamPart("chat_group_"
                                        + ManageChatGroup.this.chatGroup.id + ".jpeg",
                                inputStream, fileType);
                        Call<FileInfo> uploadCall = fileCacheService.uploadAttachment(cacheId, streamPart);
                        // The stream stays open until the upload finishes and is closed on both
                        // the error and the success path.
                        final InputStream finalInputStream = inputStream;
                        new ApiCallback<FileInfo>(uploadCall, ManageChatGroup.this.initState(),
                                ManageChatGroup.this) {
                            @Override
                            public void onError(int code, String error) {
                                try {
                                    finalInputStream.close();
                                } catch (Exception ignored) {
                                }
                                errorPresenter.showError(error);
                            }

                            @Override
                            public void onSuccess(FileInfo fileInfo) {
                                try {
                                    finalInputStream.close();
                                } catch (Exception ignored) {
                                }
                                // The cache id from the first request is passed so updateGroup
                                // sends it along with the group.
                                updateGroup(cacheId);
                            }
                        };
                    }
                };
            } else if (resultCode == 204) {
                if (cropResult != null) {
                    Exception error = cropResult.getError();
                    errorPresenter.showError(error.getMessage());
                }
            }
        }
    }

    @Override
    public void onMemberRemoveClick(ChatGroupMember member) {
        // Counts the loaded rows, so with a single row loaded the removal request is never sent.
        if (memberAdapter.getCount() <= 1) {
            Toast.makeText(this, "Cannot remove the last participant. Add another participant and remove this.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Deletes by the member's row id, not memberId; for example society 3, group 8 and member
        // row 41 give rest/societies/3/chat/8/members/41.
        new ApiTask("rest/societies/" + societyId + "/chat/"
                + groupId + "/members/" + member.id, initState(), this) {
            @Override
            protected void onError(int code, String error) {
                errorPresenter.showError(error);
            }

            @Override
            protected void onSuccess() {
                Toast.makeText(ManageChatGroup.this, "Participant removed", Toast.LENGTH_SHORT).show();
                // reload the group
                loadGroup();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The ids are the ones bound in onCreate; icon2, the photo edit hint, shares the
        // title-editing case with text1.
        switch (v.getId()) {
            case android.R.id.icon1:
                // update image
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(this);
                break;
            case android.R.id.icon2:
            case android.R.id.text1:
                // update title
                DialogUtils.showOptionalTextInputDialog(this, "Change Group Name",
                        "", InputType.TYPE_CLASS_TEXT, chatGroup.title,
                        new DialogUtils.TextInputListener() {
                            @Override
                            public void onTextEntered(String value) {
                                // Empty titles are rejected, while the description dialog below
                                // accepts any value, including an empty one.
                                if (value.isEmpty()) {
                                    errorPresenter.showError("Please provide a valid name");
                                } else {
                                    // The title view changes before the request is sent, so it
                                    // shows the new title while the save is pending.
                                    ManageChatGroup.this.chatGroup.title = value;
                                    titleView.setText(value);
                                    updateGroup(0L);
                                }
                            }

                            @Override
                            public void onTextCancelled() {

                            }
                        });
                break;
            case android.R.id.text2:
                // update description
                DialogUtils.showOptionalTextInputDialog(this, "Change Description",
                        "", InputType.TYPE_CLASS_TEXT, chatGroup.description,
                        new DialogUtils.TextInputListener() {
                            @Override
                            public void onTextEntered(String value) {
                                // The description view is updated only when updateGroup succeeds.
                                ManageChatGroup.this.chatGroup.description = value;
                                updateGroup(0L);
                            }

                            @Override
                            public void onTextCancelled() {

                            }
                        });
                break;
            case android.R.id.button1:
                // add member
                AlertDialog.Builder builder
                        = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setTitle("Add Participant");
                // The list index goes straight to onAddMemberTypeSelected, so the order of
                // addChatMemberTypes must match that method's switch.
                builder.setItems(R.array.addChatMemberTypes, (dialogInterface, i) -> onAddMemberTypeSelected(dialogInterface, i));
                builder.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_chat_group);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // Missing extras give 0, which is then used in every request.
        societyId = intent.getLongExtra("societyId", 0);
        groupId = intent.getLongExtra("groupId", 0);

        // setup the header info
        photoView = findViewById(android.R.id.icon);
        photoEditButton = findViewById(android.R.id.icon1);
        photoEditHint = findViewById(android.R.id.icon2);
        titleView = findViewById(android.R.id.text1);
        descriptionView = findViewById(android.R.id.text2);
        ownerPostSwitch = findViewById(R.id.ownerChatPost);
        tenantPostSwitch = findViewById(R.id.tenantChatPost);
        addMemberButton = findViewById(android.R.id.button1);
        membersList = findViewById(android.R.id.list);
        errorPresenter = new ErrorHandler(this);

        // load the chat group
        Call<ChatGroup> groupCall = initState().loadingDialog.createService(ChatService.class)
                .getChatGroup(societyId, groupId);
        // This first fetch decides permissions and control wiring; loadGroup and updateGroup later
        // refresh only parts of the screen.
        new ApiCallback<ChatGroup>(groupCall, initState(), this) {
            // Each switch change writes its deny flag and saves at once, so every toggle is a
            // separate request.
            private void updateOwnerPost(CompoundButton compoundButton, boolean isChecked) {
                ManageChatGroup.this.chatGroup.denyOwnerPost = isChecked;
                updateGroup(0L);
            }

            private void updateTenantPost(CompoundButton compoundButton, boolean isChecked) {
                ManageChatGroup.this.chatGroup.denyTenantPost = isChecked;
                updateGroup(0L);
            }

            @Override
            public void onError(int code, String error) {
                errorPresenter.showError(error);
            }

            @Override
            public void onSuccess(ChatGroup chatGroup) {
                ManageChatGroup.this.chatGroup = chatGroup;
                titleView.setText(ManageChatGroup.this.chatGroup.title);
                // The switches are set before their listeners are attached below, so showing the
                // saved state does not trigger updateGroup.
                ownerPostSwitch.setChecked(ManageChatGroup.this.chatGroup.denyOwnerPost);
                tenantPostSwitch.setChecked(ManageChatGroup.this.chatGroup.denyTenantPost);

                SocietyPermissions permissions = SessionHelper
                        .getPermissions(ManageChatGroup.this, societyId).permissions;
                // The adapter is created only here, and the add-member, picker and removal paths
                // all use it, so they depend on this fetch having succeeded.
                memberAdapter = new ChatMemberAdapter(ManageChatGroup.this,
                        ManageChatGroup.this, permissions.canManage());
                membersList.setAdapter(memberAdapter);
                loadMembers();
                RequestManagers.forFragmentActivity(ManageChatGroup.this)
                        .load(ApiSession.getInstance().getBaseUrl() + "/rest/chat/" + groupId + "/photo/thumbnail")
                        .signature(new LongCacheKey(chatGroup.modifiedOn.getTime()))
                        .into(photoView);

                // There are three levels of access. Managers get every control. A creator who is
                // not a manager can edit the photo, title and description, but not the switches or
                // the members. Everyone else sees read-only text.
                if (!permissions.canManage() && (permissions.userId != ManageChatGroup.this.chatGroup.createdBy)) {
                    // neither manager nor creator
                    descriptionView.setText(ManageChatGroup.this.chatGroup.description);
                    ownerPostSwitch.setEnabled(false);
                    tenantPostSwitch.setEnabled(false);
                } else {
                    int colorAccent = ContextCompat.getColor(ManageChatGroup.this, R.color.colorAccent);
                    titleView.setTextColor(colorAccent);
                    descriptionView.setTextColor(colorAccent);
                    photoEditButton.setVisibility(View.VISIBLE);
                    photoEditHint.setVisibility(View.VISIBLE);
                    if (ManageChatGroup.this.chatGroup.description == null ||
                            ManageChatGroup.this.chatGroup.description.isEmpty())
                        descriptionView.setText("<< No Description >>");
                    else descriptionView.setText(ManageChatGroup.this.chatGroup.description);
                    // The same listener serves all four views; onClick tells them apart by view
                    // id.
                    titleView.setOnClickListener(ManageChatGroup.this);
                    photoEditHint.setOnClickListener(ManageChatGroup.this);
                    descriptionView.setOnClickListener(ManageChatGroup.this);
                    photoEditButton.setOnClickListener(ManageChatGroup.this);

                    if (permissions.canManage()) {
                        addMemberButton.setVisibility(View.VISIBLE);
                        addMemberButton.setOnClickListener(ManageChatGroup.this);
                        ownerPostSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> updateOwnerPost(buttonView, isChecked));
                        tenantPostSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> updateTenantPost(buttonView, isChecked));
                    } else {
                        ownerPostSwitch.setEnabled(false);
                        tenantPostSwitch.setEnabled(false);
                    }
                }
            }
        };
    }
}
