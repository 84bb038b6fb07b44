/*
 * Shows a society's member directory in a swipe-to-refresh list, lets the user narrow it by typed
 * text and by member type, and, with the right permissions, add members from contacts or a form
 * and delete several at once. Setup follows the fragment lifecycle: onAttach takes the host
 * listener, onCreate reads the society id and admin flag, onCreateView binds views, and
 * onActivityCreated builds the adapter and calls setupPermissionUi, which starts the first load.
 * loadMembers fills allMembers from StaffApi, then setupSearch shows the search box and
 * filterMembers hands the matching subset to the adapter. The host activity shows progress,
 * errors, calls and email through OnFragmentInteractionListener.
 */
package com.branenex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.MemberDirectoryFlatItem;
import com.branenex.model.MemberDirectoryItem;
import com.branenex.model.PermissionDetails;
import com.branenex.model.SocietyMember;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPermissions;
import com.branenex.model.User;

import app.callback.TaskCallback;

import app.api.ContactReader;
import app.api.StaffApi;
import app.api.ApiCallback;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;

public class MemberDirectoryFragment extends BaseFragment implements UserCallback, View.OnClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; network callbacks check it or
     * isDetached() before using it.
     */
    private OnFragmentInteractionListener listener;
    private long societyId;
    private boolean isAdmin;
    private EditText searchInput;
    /**
     * Current search text; onCreate sets it to "" so filterMembers can call isEmpty() before
     * anything is typed.
     */
    private String searchQuery;
    private MemberListAdapter2 adapter;
    private ListView listView;
    /**
     * Full unfiltered result of the last load; null while a load is running, which makes
     * filterMembers return without touching the adapter.
     */
    private List<MemberDirectoryEntry> allMembers;
    private View dummyFocusView;
    private FloatingActionButton addButton;
    /**
     * Server-side type filter passed to both directory endpoints; "" means all types, and the
     * other values are set by the type picker in onClick.
     */
    private String memberTypeFilter = "";
    private SwipeRefreshLayout swipeRefresh;
    private View filterView;
    private TextView typeText;
    /**
     * Number of delete requests still outstanding in the current batch; a non-zero value makes
     * removeMembers ignore a new batch.
     */
    private final AtomicInteger pendingRemovals = new AtomicInteger();

    /**
     * Runs after each successful load. It shows the search box that onCreateView hid, moves focus
     * to the dummy view, and applies the current query to the fresh data before attaching a
     * watcher that refilters on every edit.
     */
    private void setupSearch() {
        searchInput.setVisibility(View.VISIBLE);
        dummyFocusView.requestFocus();

        filterMembers();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit stores the whole text and refilters allMembers from scratch, so
                // deleting characters widens the result again.
                searchQuery = editable.toString();
                filterMembers();
            }
        });
    }

    private void pickContact() {
        // Without the contacts permission, a request is made instead; onRequestPermissionsResult retries this call when
        // request code 6 is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 6);
            return;
        }
        // Request code 2 is matched in onPendingResult, which reads the picked contact and opens
        // the add-member dialog prefilled with it.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, 2);
    }

    /**
     * Issues one delete per member and reloads the list once every success has come back. The
     * counter is set to the batch size before the loop, so each callback counts down from it: for
     * three members the successes take it 3→2→1→0, and only the third one calls
     * loadMembers(false). A warning decrements without reloading and shows its message. An empty
     * list sets the counter to zero and sends no requests.
     */
    private void removeMembers(List<SocietyMemberDetail> members) {
        if (pendingRemovals.get() != 0) {
            // operation already in progress
            return;
        }
        listener.clearList();
        pendingRemovals.set(members.size());
        for (SocietyMemberDetail memberDetail : members) {
            SocietyMember member = memberDetail.memberInfo;
            listener.showProgress(getString(R.string.please_wait));
            getDbHelper().getMemberTable().deleteMember(getClientHolder(), member.societyId, member.userId, new TaskCallback<Void>() {
                @Override
                public void onWarn(int code, String message) {
                    pendingRemovals.decrementAndGet();
                    if (!isDetached()) {
                        listener.dismiss();
                        listener.showError(message);
                    }
                }

                @Override
                public void onSuccess(Void result) {
                    if (pendingRemovals.decrementAndGet() == 0) {
                        if (!isDetached()) {
                            loadMembers(false);
                        }
                    }
                    if (!isDetached()) {
                        listener.dismiss();
                    }
                }
            });
        }
    }

    private void confirmDelete() {
        // The checked positions are copied now because the action mode finishes right after this
        // method returns, and finishing a modal multi-choice mode clears the list's checked state
        // before the user answers the dialog.
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions().clone();
        DialogUtils.showMessageDialog(requireContext(), getString(R.string.delete_members),
                getString(R.string.are_you_sure), true, new DialogUtils.MessageListener() {
                    @Override
                    public void onAcknowledged() {
                        List<SocietyMemberDetail> selectedMembers = new ArrayList<>();
                        // Walks adapter positions only, so the footer row after the last member is
                        // never looked up.
                        int memberCount = adapter.getCount();
                        for (int i = 0; i < memberCount; ++i) {
                            if (checkedItems.get(i)) {
                                MemberDirectoryEntry member = adapter.getItem(i);
                                selectedMembers.add(member.member);
                            }
                        }
                        removeMembers(selectedMembers);
                    }
                });
    }

    /**
     * Opens the member's detail screen, using the same "userId" and "societyId" extras that
     * saveMember sends after creating a member.
     */
    private void openMemberDetail(MemberDirectoryEntry member) {
        Intent intent = new Intent(requireContext(), ViewSocietyMemberActivity.class);
        intent.putExtra("userId", member.member.userInfo.id);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    /**
     * Runs only for users who can manage the directory. It shows the add button, appends a
     * non-selectable blank footer below the last member, and turns on multi-select.
     */
    private void addEmptyFooter() {
        if (getActivity() == null) {
            return;
        }
        addButton.show();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View emptyFooter = layoutInflater.inflate(R.layout.empty_footer, listView, false);
        listView.addFooterView(emptyFooter, null, false);
        enableMultiChoice();
    }

    private void enableMultiChoice() {
        if (listView == null) {
            return;
        }
        // In modal multi-choice mode a long press starts the action mode set up in
        // onActivityCreated, and its delete item leads to confirmDelete.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    }

    /**
     * Reads the permissions the session holds for this society, starts the first cached load, then
     * enables manager features. Item clicks and multi-select are wired only with
     * canManageDirectory, and the type filter row only with canManage; other users get a read-only
     * list.
     */
    private void setupPermissionUi() {
        if (isDetached()) {
            return;
        }
        if (listener == null) {
            return;
        }
        PermissionDetails society = SessionHelper.getPermissions(requireContext(), societyId);
        boolean isParent = society.permissions.isParent;
        // The load only starts here; its result arrives later through the callback, after the
        // permission-dependent views below are set up.
        loadMembers(false);
        if (society.permissions.canManageDirectory()) {
            addEmptyFooter();
            listView.setOnItemClickListener((adapterView, view, position, id) -> {
                onItemClick(adapterView, view, position, id);
            });
        }
        if (society.permissions.canManage()) {
            filterView.setVisibility(View.VISIBLE);
            typeText.setOnClickListener(this);
        }
    }

    /**
     * Rebuilds the adapter's source from allMembers using the lowercased query. A member matches
     * if any of these contains the query, checked in this order with the first hit winning: name,
     * mobile, email, member type name, role, then each apartment's short or long name. For the
     * query "B-2", the lowercased "b-2" matches an apartment whose short name is "B-204". With an
     * empty query the full list itself goes to the adapter.
     */
    private void filterMembers() {
        if (allMembers == null) {
            return;
        }
        List<MemberDirectoryEntry> members;
        if (searchQuery.isEmpty()) {
            members = allMembers;
        } else {
            String searchQueryLc = searchQuery.toLowerCase();
            members = new ArrayList<>();
            for (MemberDirectoryEntry memberEntry : allMembers) {
                SocietyMemberDetail memberDetail = memberEntry.member;
                User user = memberDetail.userInfo;
                SocietyMember member = memberDetail.memberInfo;
                boolean found = false;
                String mobile = null;
                String email = null;
                // Mobile and email are searchable only when the user hasn't hidden contact details
                // or the viewer is an admin, so a hidden number can't be found by typing its
                // digits.
                if (!user.hideContact || isAdmin) {
                    mobile = user.mobile;
                    email = user.email;
                }
                if (user.name.toLowerCase().contains(searchQueryLc)) {
                    found = true;
                } else if (mobile != null && mobile.contains(searchQueryLc)) {
                    found = true;
                } else if (email != null && email.toLowerCase().contains(searchQueryLc)) {
                    found = true;
                } else if (member.memberType != null && member.memberType.name().toLowerCase().contains(searchQueryLc)) {
                    found = true;
                } else if (member.role != null && member.role.toLowerCase().contains(searchQueryLc)) {
                    found = true;
                } else {
                    for (MemberDirectoryFlatItem item : memberEntry.apartments) {
                        if (item.apartment.shortName.toLowerCase().contains(searchQueryLc)
                                || item.apartment.longName.toLowerCase().contains(searchQueryLc)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    members.add(memberEntry);
                }
            }
        }
        adapter.setSourceItems(members);
        adapter.notifyDataSetChanged();
    }

    /**
     * The position is used directly as an adapter index; the footer was added as not selectable,
     * so clicks reach here only for member rows.
     */
    private void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        openMemberDetail(adapter.getItem(position));
    }

    private void onContactsOption(androidx.appcompat.app.AlertDialog dialog, View v) {
        pickContact();
        dialog.dismiss();
    }

    /**
     * Opens an empty form; the empty strings blank the name and email fields and skip the mobile
     * parsing.
     */
    private void onManualOption(androidx.appcompat.app.AlertDialog dialog, View v) {
        showAddMemberDialog("", "", "");
        dialog.dismiss();
    }

    private void onFabClick(View v) {
        showAddMemberOptions();
    }

    /**
     * Forced reload through the no-cache endpoint, used when broadcast action 18 arrives.
     */
    private void reloadMembers() {
        loadMembers(true);
    }

    /**
     * Builds a new resident member from the dialog fields and sends it through the member table's
     * update call. A name that is blank after trimming stops here with an error and no request.
     * The new member's eight view permissions are copied from the permissions SessionHelper holds
     * for this society. On success the detail screen of the returned member opens.
     */
    private void saveMember(EditText nameField, EditText emailField, MobileNumberControl mobileField,
                            DialogInterface ds, int which) {
        SocietyMemberDetail memberDetail = new SocietyMemberDetail();
        memberDetail.userInfo = new User();
        memberDetail.userInfo.name = nameField.getText().toString().trim();
        if (memberDetail.userInfo.name.isEmpty()) {
            listener.showError("Name is required");
            return;
        }
        memberDetail.userInfo.email = emailField.getText().toString().trim();
        memberDetail.userInfo.dialCode = mobileField.getDialCode();
        memberDetail.userInfo.mobile = mobileField.getMobileNumber();
        memberDetail.memberInfo = new SocietyMember();
        memberDetail.memberInfo.memberType = SocietyMemberType.Resident;
        memberDetail.memberInfo.societyId = societyId;
        PermissionDetails society = SessionHelper.getPermissions(requireContext(), societyId);
        SocietyPermissions mp = society.permissions;
        SocietyPermissions dp = memberDetail.memberInfo.permissions;
        dp.viewDirectory = mp.viewDirectory;
        dp.viewFacilities = mp.viewFacilities;
        dp.viewNotices = mp.viewNotices;
        dp.viewHelpDesk = mp.viewHelpDesk;
        dp.viewDocuments = mp.viewDocuments;
        dp.viewChat = mp.viewChat;
        dp.viewMeetings = mp.viewMeetings;
        dp.viewPolls = mp.viewPolls;
        listener.showProgress(getString(R.string.please_wait));
        getDbHelper().getMemberTable().updateMember(getClientHolder(),
                memberDetail, new TaskCallback<SocietyMemberDetail>() {
            @Override
            public void onWarn(int code, String message) {
                listener.dismiss();
                listener.showError(message);
            }

            @Override
            protected void onSuccess(SocietyMemberDetail result) {
                listener.dismiss();
                Intent intent = new Intent(requireContext(), ViewSocietyMemberActivity.class);
                intent.putExtra("userId", result.userInfo.id);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            }
        });
    }

    /**
     * Closes the add-member dialog without saving anything.
     */
    private static void onCancelClick(DialogInterface ds, int which) {
        ds.dismiss();
    }

    /**
     * Stores the society id under "societyId" and the admin flag under "admin", the keys onCreate
     * reads back.
     */
    public static MemberDirectoryFragment newInstance(long societyId, boolean isAdmin) {
        MemberDirectoryFragment fragment = new MemberDirectoryFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        args.putBoolean("admin", isAdmin);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fetches the directory for this society and the current type filter. force picks the no-cache
     * endpoint, used by pull-to-refresh and broadcasts; otherwise the cached one is used.
     * allMembers is nulled and the host list cleared first, so old entries aren't filtered or
     * shown while the request runs.
     */
    private void loadMembers(boolean force) {
        allMembers = null;
        listener.clearList();
        StaffApi api = getClientHolder().retrofit.create(StaffApi.class);
        Call<List<MemberDirectoryItem>> call;
        if (force) {
            call = api.getMemberDirectoryNoCache(societyId, memberTypeFilter);
        } else {
            call = api.getMemberDirectory(societyId, memberTypeFilter);
        }

        swipeRefresh.setRefreshing(true);

        new ApiCallback<List<MemberDirectoryItem>>(call,
                getClientHolder(), null) {
            @Override
            public void onSuccess(List<MemberDirectoryItem> result) {
                // The fragment may have been detached while the request ran, so the result is
                // dropped when there is no host or activity.
                if (listener == null || getActivity() == null) {
                    return;
                }
                // Each server item is wrapped in a MemberDirectoryEntry, the type that
                // filterMembers and the adapter work with.
                allMembers = new ArrayList<>();
                for (MemberDirectoryItem member : result) {
                    allMembers.add(new MemberDirectoryEntry(member));
                }
                // setupSearch both reveals the search box and runs the first filter over the new
                // list.
                MemberDirectoryFragment.this.setupSearch();
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onError(int code, String message) {
                // The spinner stops even when detached; the error is shown only while a host is
                // attached.
                swipeRefresh.setRefreshing(false);
                if (listener != null) {
                    listener.showError(message);
                }
            }
        };
    }

    /**
     * Shows the member form, optionally prefilled from a picked contact. A non-empty mobile is
     * stripped of parentheses, dashes and spaces, then parsed with no default region, which needs
     * international form with a leading +: "+1 (555) 010-2030" becomes "+15550102030", giving
     * country code 1 and national number 5550102030. A number that fails to parse is kept as
     * stripped, with the signed-in user's dial code.
     */
    private void showAddMemberDialog(String name, String email, String mobile) {
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                        .setTitle(getString(R.string.details));
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.fragment_member_basic, null);
        builder.setView(dialogView);
        EditText nameField = dialogView.findViewById(android.R.id.text1);
        EditText emailField = dialogView.findViewById(android.R.id.text2);
        MobileNumberControl mobileField = dialogView.findViewById(R.id.mobileNo);
        if (name != null) {
            nameField.setText(name);
        }
        if (email != null) {
            emailField.setText(email);
        }
        if (mobile != null && !mobile.isEmpty()) {
            mobile = mobile.replace("(", "").replace(")", "")
                    .replace("-", "").replace(" ", "");
            PhoneNumberUtil pu = PhoneNumberUtil.getInstance();
            try {
                PhoneNumber num = pu.parse(mobile, null);
                mobileField.setCountryAndNumber(num.getCountryCode(), String.valueOf(num.getNationalNumber()));
            } catch (NumberParseException e) {
                mobileField.setCountryAndNumber(SessionHelper.loadUser(requireContext()).dialCode, mobile);
            }
        }
        // The OK button passes the three fields to saveMember, which does the validation.
        builder.setPositiveButton(android.R.string.ok, (ds, which) -> saveMember(nameField, emailField,
                        mobileField, ds, which))
                .setNegativeButton(android.R.string.cancel, (ds, which) -> onCancelClick(ds, which))
                .show();
    }

    /**
     * Row actions from the adapter arrive through UserCallback and go straight to the host;
     * onCallRequested and onEmailRequested below do the same.
     */
    @Override
    public void onCallUserRequested(User user) {
        listener.callUser(user);
    }

    /**
     * Action 18 triggers a forced reload, posted to the UI thread because it touches views;
     * nothing happens when no activity is attached.
     */
    @Override
    protected void onBroadcastReceived(Intent intent, int action) {
        if (getActivity() == null) {
            return;
        }
        switch (action) {
            case 18:
                getActivity().runOnUiThread(() -> reloadMembers());
                break;
        }
    }

    /**
     * Request code 2 comes from pickContact. The contact's display name, email and primary phone
     * prefill the add-member dialog; a cancelled pick or a result without a URI does nothing.
     */
    @Override
    public void onPendingResult(int requestFlags, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestFlags) {
            case 2:
                Uri uri = data.getData();
                if (uri != null) {
                    ContactReader.ContactInfo contact = ContactReader.readContact(getActivity(), uri);
                    showAddMemberDialog(contact.displayName, contact.email,
                            ContactReader.primaryPhone(contact));
                }
                break;
        }
    }

    /**
     * Wires the list once the views exist: the adapter, pull-to-refresh with a forced reload, and
     * the add button. The list starts with no choice mode; setupPermissionUi switches it to modal
     * multi-select only for directory managers, so the multi-choice listener set here matters only
     * for them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with no deletes pending, so removeMembers is not blocked by an earlier count.
        pendingRemovals.set(0);
        adapter = new MemberListAdapter2(getActivity(), this, isAdmin);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMembers(true);
            }
        });
        // The spinner shows at once; the load started in setupPermissionUi turns it off when it
        // finishes.
        swipeRefresh.setRefreshing(true);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        setupPermissionUi();
        addButton.setOnClickListener(v -> {
            onFabClick(v);
        });
        listView.setMultiChoiceModeListener(new MultiChoiceCounterListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // confirmDelete copies the checked rows before mode.finish() clears them.
                switch (item.getItemId()) {
                    case R.id.action_delete:
                        confirmDelete();
                        mode.finish();
                        return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_society_members_multiselect, menu);
                return true;
            }
        });
    }

    /**
     * The host must implement OnFragmentInteractionListener; any other context fails at once with
     * a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            societyId = args.getLong("societyId");
            isAdmin = args.getBoolean("admin");
        }
        searchQuery = "";
    }

    @Override
    public void onCallRequested(String phone) {
        listener.dialPhone(phone);
    }

    /**
     * Binds views. The search box stays invisible until the first successful load calls
     * setupSearch, and the dummy view takes focus so the search field doesn't hold it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_society_member_directory, container, false);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        listView = view.findViewById(R.id.directory_list);
        searchInput = view.findViewById(R.id.search);
        addButton = view.findViewById(R.id.fabAdd);
        filterView = view.findViewById(R.id.filterConditions);
        typeText = view.findViewById(R.id.typeText);

        dummyFocusView = view.findViewById(R.id.dummyFocus);
        dummyFocusView.requestFocus();
        searchInput.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onEmailRequested(String email) {
        listener.sendEmail(email);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; callbacks that arrive later check for null or isDetached() before using it.
        listener = null;
    }

    /**
     * Shows a two-choice dialog for adding a member: from contacts, which goes through the
     * permission check in pickContact, or by hand through an empty form. Both choices close the
     * dialog.
     */
    public void showAddMemberOptions() {
        Context appContext = requireContext();
        View dialogView = View.inflate(appContext, R.layout.invite_member_selection, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setTitle(R.string.add_member);
        androidx.appcompat.app.AlertDialog dialog = builder.setView(dialogView).show();
        dialogView.findViewById(R.id.contacts).setOnClickListener((v) -> {
            onContactsOption(dialog, v);
        });
        dialogView.findViewById(R.id.manual).setOnClickListener((v) -> {
            onManualOption(dialog, v);
        });
    }

    /**
     * The picker's item index maps to a filter value in the switch, so the items array and the
     * cases must stay in the same order. Picking the entry at index 2 sets "tenant", puts that
     * entry's text on the label and reloads from the cached endpoint.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.typeText) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
            String[] items = new String[]{getString(R.string.all), getString(R.string.owners), getString(R.string.tenants), getString(R.string.managers), getString(R.string.admins), getString(R.string.admin_n_managers), getString(R.string.caretaker)};
            builder.setTitle(R.string.member_type);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    typeText.setText(items[which]);
                    switch (which) {
                        case 0:
                            memberTypeFilter = "";
                            break;
                        case 1:
                            memberTypeFilter = "owner";
                            break;
                        case 2:
                            memberTypeFilter = "tenant";
                            break;
                        case 3:
                            memberTypeFilter = "manager";
                            break;
                        case 4:
                            memberTypeFilter = "admin";
                            break;
                        case 5:
                            memberTypeFilter = "managerAndAdmin";
                            break;
                        case 6:
                            memberTypeFilter = "caretaker";
                            break;
                    }
                    loadMembers(false);
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * Code 6 is the contacts request from pickContact; when it is granted the pick is retried, and
     * when it is denied nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestFlags, String[] permissions, int[] grantResults) {
        switch (requestFlags) {
            case 6:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                }
                break;
        }
    }

    /**
     * Checks every row except the last, which is the empty footer added for directory managers:
     * with five members plus the footer, getCount() is 6, so rows 0 to 4 are checked.
     */
    void selectAllItems() {
        int n = listView.getCount() - 1;
        for (int i = 0; i < n; ++i) {
            listView.setItemChecked(i, true);
        }
    }

    /**
     * Callbacks the host activity provides: showing progress and errors, clearing its list, and
     * the call, phone and email actions.
     */
    public interface OnFragmentInteractionListener {
        void callUser(User user);

        void showError(String message);

        void dismiss();

        void showProgress(String message);

        void dialPhone(String phone);

        void sendEmail(String email);

        void clearList();
    }
}
