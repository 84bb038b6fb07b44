/*
 * Builds the society dashboard screen: it reads the society id and manager flag from the fragment
 * arguments, inflates the resident layout and, for managers, adds a management panel with count
 * tiles. Feature flags and permissions from SessionHelper decide which tiles are shown and what a
 * tap does; most taps open another activity with the society id as an extra. The data comes from
 * four requests started when the view is created (expected and recent visitors, suggestions,
 * pending requests and, for managers only, summary counts). Notifications and broadcast results
 * re-run those loads. Suggestion carousels auto-advance through AutoScrollTask timers kept in
 * autoScrollTasks and cancelled when the view is destroyed.
 */
package com.branenex.app;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.branenex.model.ApartmentStaffDetails;
import com.branenex.model.ChatGroup;
import com.branenex.model.ChatMessage;
import com.branenex.model.ExpectedVisitor;
import com.branenex.model.MobileDashboardSummary;
import com.branenex.model.Notification;
import com.branenex.model.PermissionDetails;
import com.branenex.model.ReferScheme;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyGroup;
import com.branenex.model.SocietyGroupMembership;
import com.branenex.model.SocietyRequests;
import com.branenex.model.SocietyStaff;
import com.branenex.model.Suggestion;
import com.branenex.model.SuggestionSet;
import com.branenex.model.User;
import com.branenex.model.Visitor;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.BillDataProvider;
import app.api.RequestTracker;
import app.api.SocietyApi;
import app.api.StaffApi;
import app.api.UrlService;
import app.api.VisitorService;

import preference.PreferenceStore;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import retrofit2.Call;

/**
 * The fragment is also the single click handler for every tappable view it wires up, and a
 * NotificationDispatcher listener that keeps badges and lists current while it is registered.
 */
public class SocietyResidentDashboardFragment extends BaseFragment
        implements NotificationDispatcher.NotificationListener, View.OnClickListener {

    /**
     * Argument keys shared by newInstance and the lifecycle methods that read the bundle back.
     */
    private static final String ARG_SOCIETY_ID = "societyId";
    private static final String ARG_CAN_MANAGE = "canManage";

    /**
     * Factory that stores the society id and manager flag in the arguments bundle, so they can be
     * read back whenever the fragment is recreated.
     */
    public static SocietyResidentDashboardFragment newInstance(long id, boolean canManage) {
        SocietyResidentDashboardFragment fragment = new SocietyResidentDashboardFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SOCIETY_ID, id);
        args.putBoolean(ARG_CAN_MANAGE, canManage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set from the arguments in onCreateView; it picks the management layout and gates
     * loadDashboardSummary.
     */
    private boolean canManage;
    private long societyId;

    private TextView flatNoView;

    private View actionsView;
    private View noActionView;
    private View pendingView;
    private LinearLayout suggestionsContainer;
    private View loadingView;
    private TextView emptyView;
    private VisitorListAdapter visitorAdapter;
    private TextView chatCountView;
    private DashboardListener listener;
    /**
     * Unread chat messages across all groups of the society: onResume resets it from the local
     * chat table, and each incoming chat notification adds one.
     */
    private int unreadChatCount;
    /**
     * Session user id, or 0 when no user is loaded; onNotification uses it to skip chat messages
     * the user sent.
     */
    private long currentUserId;
    /**
     * Apartment id of the user's flat; 0 or less means no flat, and the flat, staff and intercom
     * actions depend on it.
     */
    private long flatId;
    private String flatNo;
    /**
     * Staff linked to the user's flat, filled by the staff request in onClick and read by
     * openFlatStaff to find the flat's entry for a picked staff member.
     */
    private List<ApartmentStaffDetails> apartmentStaffList;

    private View offerBox;
    private TextView offerNameView;
    private TextView offerTextView;
    private LottieAnimationView offerIconView;
    private TextView flatCountView;
    private TextView memberCountView;
    private TextView chatTodayView;
    private TextView staffCountView;
    private TextView ticketsCountView;
    private TextView ticketCountView;
    private TextView visitorCountView;
    /**
     * Today's chat count as returned by the summary request, then increased by one for each chat
     * notification from another user.
     */
    private int chatTodayCount;
    /**
     * Pending auto-scroll timers, one for each suggestion carousel with more than one entry;
     * cancelAutoScroll empties the list.
     */
    private final List<AutoScrollTask> autoScrollTasks = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        // The host activity must implement DashboardListener, otherwise a RuntimeException is
        // thrown; listener supplies the error toaster, the session used by the staff request, and
        // back navigation.
        super.onAttach(context);
        if (context instanceof DashboardListener) {
            listener = (DashboardListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only if the fragment was created without newInstance; societyId
        // then stays 0 until onCreateView reads the bundle again.
        if (getArguments() != null) {
            societyId = getArguments().getLong(ARG_SOCIETY_ID);
        }
        // The session user is read once here and used only to filter out the user's own chat
        // notifications.
        User currentUser = SessionHelper.loadUser(requireContext());
        if (currentUser != null) {
            this.currentUserId = currentUser.id;
        } else {
            this.currentUserId = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation comes first because every findViewById below, and the listeners set on those
        // views, depend on the root view.
        View rootView = inflater.inflate(R.layout.fragment_society_resident_dashboard, container, false);

        Bundle arguments = getArguments();
        // These reads assume the arguments were set by newInstance; a missing bundle would fail
        // here.
        societyId = arguments.getLong(ARG_SOCIETY_ID);
        canManage = arguments.getBoolean(ARG_CAN_MANAGE);
        
        flatNoView = rootView.findViewById(android.R.id.text1);
        actionsView = rootView.findViewById(R.id.actions);
        noActionView = rootView.findViewById(R.id.noAction);
        pendingView = rootView.findViewById(R.id.pending);
        View members = rootView.findViewById(R.id.members);
        View vehicle = rootView.findViewById(R.id.vehicle);
        RecyclerView visitors = rootView.findViewById(R.id.visitors);
        View directory = rootView.findViewById(R.id.directory);
        View notice = rootView.findViewById(R.id.notice);
        View chat = rootView.findViewById(R.id.chat);
        View bills = rootView.findViewById(R.id.bills);
        suggestionsContainer = rootView.findViewById(R.id.suggestions);
        chatCountView = rootView.findViewById(R.id.chatCount);
        loadingView = rootView.findViewById(android.R.id.progress);
        emptyView = rootView.findViewById(android.R.id.empty);
        //noinspection Convert2MethodRef
        visitorAdapter = new VisitorListAdapter(requireContext(), societyId,
                item -> openVisitor(item));
        // Visitors scroll horizontally in a single row; a tap opens either a recorded visit or an
        // expected visitor through openVisitor.
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(),
                RecyclerView.HORIZONTAL, false);
        visitors.setLayoutManager(layoutManager);
        visitors.setAdapter(visitorAdapter);
        // Flat id and flat number come from shared preferences, not from the network; the flat
        // number label falls back to a no-flat string when the stored value is empty.
        SharedPreferences preferences = PreferenceStore.getPreferences(requireContext());
        long currentUserId = preferences.getLong("currentUserId", 0);
        // Flat id and number are stored under keys built with the user id taken from preferences,
        // which may differ from the id loaded from the session in onCreate.
        flatId = preferences.getLong(DialogUtils.buildKey("lastUserApartmentId", currentUserId), 0);
        this.flatNo = preferences.getString(
                DialogUtils.buildKey("lastUserFlatNo", currentUserId), "");
        if (flatNo != null && !flatNo.isEmpty()) {
            flatNoView.setText(flatNo);
        } else {
            flatNoView.setText(R.string.no_flat);
        }

        // Each listener registered here is routed by view id through onClick.
        flatNoView.setOnClickListener(this);
        members.setOnClickListener(this);
        vehicle.setOnClickListener(this);
        bills.setOnClickListener(this);
        actionsView.setOnClickListener(this);
        noActionView.setOnClickListener(this);
        emptyView.setOnClickListener(this);
        rootView.findViewById(R.id.visitorsLabel).setOnClickListener(this);
        rootView.findViewById(R.id.myVisitors).setOnClickListener(this);
        // Registers for pushed notifications; onNotification filters them by society id before
        // acting.
        NotificationDispatcher.getInstance().addListener(this);

        // Manager mode inflates the management menu into actionView, hides the resident copies of
        // directory, chat and notices, and then points the directory, chat and chatCount
        // references at the menu's copies, so the click listeners set further down attach to the
        // menu views.
        if (canManage) {
            FrameLayout actionView = rootView.findViewById(R.id.actionView);
            actionView.setVisibility(View.VISIBLE);
            offerBox = rootView.findViewById(R.id.offerBox);
            offerNameView = rootView.findViewById(R.id.name);
            offerTextView = rootView.findViewById(R.id.offerText);
            offerIconView = rootView.findViewById(R.id.offerIcon);
            LayoutInflater mgmtInflater = LayoutInflater.from(requireContext());
            // Inflated with attachToRoot false and added explicitly, so the menu can be searched
            // for its own child views before any other work is done on it.
            View menu = mgmtInflater.inflate(R.layout.manager_actions, actionView,
                    false);
            actionView.addView(menu);
            directory.setVisibility(View.GONE);
            chat.setVisibility(View.GONE);
            chatCountView.setVisibility(View.GONE);
            notice.setVisibility(View.GONE);
            rootView.findViewById(R.id.manageDirectory).setVisibility(View.GONE);
            rootView.findViewById(R.id.chatBox).setVisibility(View.GONE);
            rootView.findViewById(R.id.manageNotices).setVisibility(View.GONE);

            directory = menu.findViewById(R.id.directory);
            chat = menu.findViewById(R.id.chat);
            chatCountView = menu.findViewById(R.id.chatCount);
            flatCountView = menu.findViewById(R.id.flats);
            memberCountView = menu.findViewById(R.id.members);
            staffCountView = menu.findViewById(R.id.staffs);
            ticketsCountView = menu.findViewById(R.id.tickets);
            visitorCountView = menu.findViewById(R.id.visitors);
            chatTodayView = menu.findViewById(R.id.chatToday);
            ticketCountView = menu.findViewById(R.id.ticketCount);

            PermissionDetails permDetails = SessionHelper.getPermissions(requireContext(), societyId);
            // A tile the user cannot open keeps its space (INVISIBLE rather than GONE) and shows a
            // lock icon in place of its count; the box stays clickable and onClick reports the
            // missing permission.
            if (!permDetails.permissions.canViewDirectory()) {
                memberCountView.setVisibility(View.INVISIBLE);
                menu.findViewById(R.id.memberLock).setVisibility(View.VISIBLE);
            }
            // The staff count needs both the staff feature and the manage-staff permission; either
            // one missing locks the tile.
            if (!permDetails.features.staff || !permDetails.permissions.canManageStaff()) {
                staffCountView.setVisibility(View.INVISIBLE);
                menu.findViewById(R.id.staffLock).setVisibility(View.VISIBLE);
            }
            menu.findViewById(R.id.staffIdBox).setOnClickListener(this);
            if (!permDetails.permissions.canViewHelpDesk()) {
                ticketsCountView.setVisibility(View.INVISIBLE);
                menu.findViewById(R.id.ticketLock).setVisibility(View.VISIBLE);
            }
            menu.findViewById(R.id.ticketsBox).setOnClickListener(this);
            // The visitor count likewise needs both the visitor feature and the manage-visitors
            // permission.
            if (!permDetails.permissions.canManageVisitors() || !permDetails.features.visitor) {
                visitorCountView.setVisibility(View.INVISIBLE);
                menu.findViewById(R.id.visitorLock).setVisibility(View.VISIBLE);
            }
            menu.findViewById(R.id.visitorBox).setOnClickListener(this);
            if (!permDetails.permissions.canViewChat()) {
                chatTodayView.setVisibility(View.INVISIBLE);
                menu.findViewById(R.id.chatLock).setVisibility(View.VISIBLE);
            }
            menu.findViewById(R.id.flatBox).setOnClickListener(this);

            // Only managers ask for the referral scheme; the offer box is made visible, clickable
            // and animated only when this request succeeds, and no error handler is given here.
            RequestTracker apiClient = getClientHolder();
            SocietyApi societyApi = apiClient.retrofit.create(SocietyApi.class);
            Call<ReferScheme> call = societyApi.getReferralScheme(
                    societyId, true);
            new ApiCallback<ReferScheme>(call, apiClient, null) {
                @Override
                public void onSuccess(ReferScheme result) {
                    offerNameView.setText(result.name);
                    offerTextView.setText(DialogUtils.fromHtml(result.title));
                    offerBox.setVisibility(View.VISIBLE);
                    offerBox.setOnClickListener(SocietyResidentDashboardFragment.this);
                    offerIconView.playAnimation();
                }
            };

        } else {
            // In manager mode the resident notice view is hidden above and gets no listener, so
            // only resident mode can open notices from this view.
            notice.setOnClickListener(this);
        }
        // Each optional feature either keeps its icon and label clickable or hides both with GONE
        // when the society has the feature turned off.
        PermissionDetails society = SessionHelper.getPermissions(requireContext(), societyId);
        if (society.features.facility) {
            rootView.findViewById(R.id.book).setOnClickListener(this);
            rootView.findViewById(R.id.bookText).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.book).setVisibility(View.GONE);
            rootView.findViewById(R.id.bookText).setVisibility(View.GONE);
        }
        if (society.features.polls) {
            rootView.findViewById(R.id.poll).setOnClickListener(this);
            rootView.findViewById(R.id.pollText).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.poll).setVisibility(View.GONE);
            rootView.findViewById(R.id.pollText).setVisibility(View.GONE);
        }
        if (society.features.staff) {
            rootView.findViewById(R.id.staff).setOnClickListener(this);
            rootView.findViewById(R.id.staffText).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.staff).setVisibility(View.GONE);
            rootView.findViewById(R.id.staffText).setVisibility(View.GONE);
        }
        if (society.features.visitor) {
            rootView.findViewById(R.id.invite).setOnClickListener(this);
            rootView.findViewById(R.id.inviteText).setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.invite).setVisibility(View.GONE);
            rootView.findViewById(R.id.inviteText).setVisibility(View.GONE);
        }
        // Complaints and intercom are not gated by feature flags; the complaint tap checks the
        // help-desk permission in onClick.
        rootView.findViewById(R.id.complaint).setOnClickListener(this);
        rootView.findViewById(R.id.intercom).setOnClickListener(this);

        // directory and chat refer to the menu copies in manager mode and to the resident views
        // otherwise.
        chat.setOnClickListener(this);
        directory.setOnClickListener(this);

        // The four loads run in parallel; loadDashboardSummary returns at once unless canManage is
        // set.
        loadExpectedVisitors();
        loadSuggestions();
        loadRequests();
        loadDashboardSummary();
        return rootView;
    }

    /**
     * An item with a recorded visitor opens the visit details; otherwise it is an expected
     * visitor, and the whole object is passed along with its id.
     */
    private void openVisitor(VisitorListAdapter.VisitorItem item) {
        Intent intent;
        if (item.visitor != null) {
            intent = new Intent(getActivity(), ViewVisitorActivity.class);
            intent.putExtra("societyId", societyId);
            intent.putExtra("visitorId", item.visitor.id);
        } else {
            intent = new Intent(getActivity(), ExpectedVisitorActivity.class);
            intent.putExtra("societyId", societyId);
            intent.putExtra("visitorId", item.expectedVisitor.id);
            intent.putExtra("visitor", item.expectedVisitor);
        }

        startActivity(intent);
    }

    /**
     * Host contract: getToaster shows error and info messages, getSession is passed to ApiCallback
     * for the staff request, and onBackRequested is used when the pending-actions views are
     * tapped.
     */
    public interface DashboardListener {
        ErrorHandler getToaster();

        BillDataProvider getSession();

        void onBackRequested();
    }

    @Override
    protected void onBroadcastReceived(Intent data, int requestCode) {
        // Results can arrive after the fragment has left its activity; without one there is no UI
        // thread to post to.
        if (getActivity() == null) {
            return;
        }
        // Each request code selects a reload: summary counts, visitor lists, a staff pick, or a
        // change of flat. Codes not listed are ignored.
        switch (requestCode) {
            case 59:
            case 71:
            case 18:
                getActivity().runOnUiThread(() -> loadDashboardSummary());
                break;
            case 64:
            case 21:
                getActivity().runOnUiThread(() -> loadExpectedVisitors());
                break;
            case 27:
                // Only results from the add-staff flow started with staffPicker set to true carry
                // a picked staff member to open.
                if (data.getBooleanExtra("staffPicker", false)) {
                    SocietyStaff staff = (SocietyStaff) data.getSerializableExtra("staff");
                    getActivity().runOnUiThread(() -> onStaffPicked(staff));
                }
                break;
            case 82:
                // A flat change updates the fields used by later flat, staff and intercom actions
                // as well as the label.
                flatId = data.getLongExtra("flatId", 0);
                flatNo = data.getStringExtra("shortName");
                getActivity().runOnUiThread(() -> updateFlatNoText());
                break;

        }
    }

    private void updateFlatNoText() {
        flatNoView.setText(flatNo);
    }

    /**
     * Reached from a broadcast result; it uses whatever apartmentStaffList the last staff request
     * stored.
     */
    private void onStaffPicked(SocietyStaff staff) {
        openFlatStaff(staff);
    }

    /**
     * Removing the callbacks stops any pending run, and clearing the handler makes onPageSelected
     * stop scheduling new ones, so no timer survives the pagers it advances.
     */
    private void cancelAutoScroll() {
        for (AutoScrollTask task : autoScrollTasks) {
            task.handler.removeCallbacks(task);
            task.handler = null;
        }
        autoScrollTasks.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled with the view because the tasks hold references to pagers that belong to this
        // view.
        cancelAutoScroll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed when the view is destroyed, matching the registration in onCreateView, so
        // notifications stop updating views that are gone.
        NotificationDispatcher.getInstance().removeListener(this);
    }

    /**
     * Dispatches on view id. Permission and feature checks read SessionHelper again on every tap
     * instead of using values cached when the view was created, and a denied action shows an error
     * through the host's toaster.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == android.R.id.text1) {
            openFlatActivity("");
        } else if (id == R.id.members) {
            openFlatActivity("members");
        } else if (id == R.id.vehicle) {
            openFlatActivity("vehicles");
        } else if (id == R.id.directory) {
            // The directory id exists both in the resident layout and in the management menu, and
            // both lead here.
            PermissionDetails society = SessionHelper.getPermissions(requireContext(), societyId);
            if (society.permissions.canViewDirectory()) {
                Intent intent = new Intent(getActivity(), SocietyDirectoryActivity.class);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            } else {
                listener.getToaster().showError("You don't have permissions to view directory");
            }
        } else if (id == R.id.notice) {
            openNotices();
        } else if (id == R.id.chat) {
            PermissionDetails details = SessionHelper.getPermissions(requireContext(), societyId);
            // The feature flag is checked before the permission, so a disabled feature reports
            // that rather than a permission error.
            if (details.features.chat) {
                if (details.permissions.canViewChat()) {
                    openChat();
                } else {
                    listener.getToaster().showError("You don't have permissions to view chat");
                }
            } else {
                listener.getToaster().showError("This feature is currently disabled for your society");
            }
        } else if (id == R.id.bills) {
            openBills();
        } else if (id == R.id.actions || id == R.id.noAction) {
            // Both the pending-actions view and the no-actions view hand navigation back to the
            // host.
            listener.onBackRequested();
        } else if (id == R.id.invite || id == R.id.inviteText
                || id == android.R.id.empty) {
            // The invite icon and label and the empty-visitors message all open the visitor screen
            // with the addExpected action.
            Intent intent = new Intent(requireContext(), MyVisitorsActivity.class);
            intent.putExtra("societyId", societyId);
            intent.putExtra("action", "addExpected");
            startActivity(intent);
        } else if (id == R.id.book || id == R.id.bookText) {
            PermissionDetails perms = SessionHelper.getPermissions(requireContext(), societyId);
            if (perms.permissions.canViewFacilities()) {
                Intent facilityIntent = new Intent(requireContext(), SocietyFacilitiesActivity.class);
                facilityIntent.putExtra("societyId", societyId);
                startActivity(facilityIntent);
            } else {
                listener.getToaster().showError("You don't have permissions to view facilities");
            }
        } else if (id == R.id.complaint || id == R.id.complaintText) {
            PermissionDetails perms = SessionHelper.getPermissions(requireContext(), societyId);
            if (perms.permissions.canViewHelpDesk()) {
                Intent helpDeskActivity = new Intent(requireContext(), HelpDeskActivity.class);
                helpDeskActivity.putExtra("societyId", societyId);
                helpDeskActivity.putExtra("action", "addTicket");
                startActivity(helpDeskActivity);
            } else {
                listener.getToaster().showError("You don't have permissions to add or view help-desk tickets");
            }
        } else if (id == R.id.poll || id == R.id.pollText) {
            PermissionDetails details = SessionHelper.getPermissions(requireContext(), societyId);
            if (details.features.polls) {
                if (details.permissions.canViewPolls()) {
                    Intent helpDeskActivity = new Intent(requireContext(), ViewSocietyPollsActivity.class);
                    helpDeskActivity.putExtra("societyId", societyId);
                    helpDeskActivity.putExtra("action", "addPoll");
                    startActivity(helpDeskActivity);
                } else {
                    listener.getToaster().showError("You don't have permissions to add or view polls");
                }
            } else {
                listener.getToaster().showError("This feature is currently disabled for your society");
            }
        } else if (id == R.id.staff || id == R.id.staffText) {
            // Staff for a flat can be listed only once a flat is known; otherwise the no-apartment
            // dialog explains why.
            if (flatId > 0) {
                RequestTracker apiClient = getClientHolder();
                StaffApi staffApi = apiClient.retrofit.create(StaffApi.class);
                Call<List<ApartmentStaffDetails>> call = staffApi.getApartmentStaff(flatId);
                new ApiCallback<List<ApartmentStaffDetails>>(call, apiClient, listener.getSession()) {
                    @Override
                    public void onSuccess(List<ApartmentStaffDetails> list) {
                        if (getActivity() == null) {
                            return;
                        }
                        // Stored before the picker is shown, so openFlatStaff can match the picked
                        // member against the flat's existing staff.
                        apartmentStaffList = list;
                        SocietyStaffPicker staffFragment = SocietyStaffPicker.newInstance(societyId, true);
                        staffFragment.setListener(new SocietyStaffPicker.StaffPickerListener() {
                            @Override
                            public void onStaffSelected(SocietyStaff selectedStaff) {
                                openFlatStaff(selectedStaff);
                            }

                            @Override
                            public void onAddNewSelected() {
                                // Adding a new staff member starts StaffActivity for a result with
                                // staffPicker set to true; that flag is what onBroadcastReceived
                                // checks before opening the new staff member.
                                Intent intent = new Intent(requireContext(), StaffActivity.class);
                                intent.putExtra("societyId", societyId);
                                intent.putExtra("mgmtOnly", false);
                                intent.putExtra("addBasic", true);
                                intent.putExtra("staffPicker", true);
                                startActivityForResult(intent, 37);
                            }
                        });
                        staffFragment.show(getActivity().getSupportFragmentManager(), "addStaff");
                    }

                    @Override
                    public void onError(int code, String message) {
                        listener.getToaster().showError(message);
                    }
                };
            } else {
                showNoApartmentDialog();
            }
        } else if (id == R.id.flatBox) {
            Intent intent = new Intent(getActivity(), SocietyApartmentsActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.staffIdBox) {
            PermissionDetails perms = SessionHelper.getPermissions(requireContext(), societyId);
            if (perms.permissions.canManageStaff()) {
                Intent intent = new Intent(getActivity(), ManageStaffActivity.class);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            } else {
                listener.getToaster().showError("You don't have permissions to manage staff");
            }
        } else if (id == R.id.visitorBox) {
            PermissionDetails perms = SessionHelper.getPermissions(requireContext(), societyId);
            if (perms.permissions.canManageVisitors()) {
                Intent intent = new Intent(getActivity(), VisitorManagementActivity.class);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            } else {
                listener.getToaster().showError("You don't have permissions to manage visitor");
            }
        } else if (id == R.id.ticketsBox) {
            PermissionDetails perms = SessionHelper.getPermissions(requireContext(), societyId);
            if (perms.permissions.canViewHelpDesk()) {
                Intent intent = new Intent(requireContext(), HelpDeskActivity.class);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            } else {
                listener.getToaster().showError("You don't have permissions to view tickets");
            }
        } else if (id == R.id.visitorsLabel || id == R.id.myVisitors) {
            Intent intent = new Intent(requireContext(), MyVisitorsActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.offerBox) {
            Intent intent = new Intent(getActivity(), SocietyReferralActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else if (id == R.id.intercom) {
            Intent intent = new Intent(getActivity(), IntercomActivity.class);
            intent.putExtra("societyId", societyId);
            intent.putExtra("flatId", flatId);
            startActivity(intent);
        }
    }

    /**
     * The OK button only needs to close the dialog, which AlertDialog does on its own after a
     * button is clicked.
     */
    private static void onNoApartmentOk(DialogInterface dialog, int which) {
    }

    /**
     * Searches the flat's staff list for the picked member; when the same staff id appears more
     * than once the last match wins, and entryId stays 0 when the member is not linked to the flat
     * yet. Example: entries with staff ids 4 and 9 and a pick of 9 give the apartmentStaff id of
     * the second entry.
     */
    private void openFlatStaff(SocietyStaff staff) {
        long entryId = 0;
        for (ApartmentStaffDetails staffDetail : apartmentStaffList) {
            if (staffDetail.societyStaff.id == staff.id) {
                entryId = staffDetail.apartmentStaff.id;
            }
        }
        // The flat number is passed along so the next screen can show it without another lookup.
        Intent intent = new Intent(requireContext(), FlatStaffActivity.class);
        intent.putExtra("flatId", flatId);
        intent.putExtra("societyId", societyId);
        intent.putExtra("entryId", entryId);
        intent.putExtra("flatNo", flatNo);
        intent.putExtra("staff", staff);
        startActivity(intent);
    }

    private void openBills() {
        Intent intent = new Intent(getActivity(), MyBillsActivity.class);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    /**
     * Reached only from the resident notice view; the notices permission is checked on each call.
     */
    private void openNotices() {
        PermissionDetails details = SessionHelper.getPermissions(requireContext(), societyId);
        if (details.permissions.canViewNotices()) {
            Intent intent = new Intent(getActivity(), SocietyNoticesActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        } else {
            listener.getToaster().showError("You don't have permissions to view Notices");
        }
    }

    /**
     * Same feature-then-permission order as the chat tap in onClick; the manage flag passed on
     * comes from the permissions, not from the canManage argument.
     */
    private void openChat() {
        PermissionDetails details = SessionHelper.getPermissions(requireContext(), societyId);
        if (details.features.chat) {
            if (details.permissions.canViewChat()) {
                Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
                chatIntent.putExtra("societyId", societyId);
                chatIntent.putExtra("canManage", details.permissions.canManage());
                startActivity(chatIntent);
            } else {
                listener.getToaster().showError("You don't have permissions to view Society Chat");
            }
        } else {
            listener.getToaster().showError("This feature is currently disabled for your society");
        }
    }

    /**
     * Shown whenever an action needs a flat and flatId is not positive; the dialog has a single OK
     * button.
     */
    private void showNoApartmentDialog() {
        Context context = requireContext();
        if (context == null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme).create();
        dialog.setTitle(getString(R.string.no_apartment));
        dialog.setMessage(getString(R.string.no_flat_desc));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), SocietyResidentDashboardFragment::onNoApartmentOk);
        dialog.show();
    }

    /**
     * defaultTab selects the tab of the flat screen: empty for a tap on the flat number, or
     * members or vehicles.
     */
    private void openFlatActivity(String defaultTab) {
        if (requireContext() == null) {
            return;
        }
        // Flat ids of 0 or less mean the user has no stored flat.
        if (flatId <= 0) {
            showNoApartmentDialog();
            return;
        }
        Intent intent = new Intent(requireContext(), ViewFlatActivity.class);
        intent.putExtra("apartmentId", flatId);
        intent.putExtra("societyId", societyId);
        intent.putExtra("action", defaultTab);
        startActivity(intent);
    }

    /**
     * Fills the management tiles; it returns early in resident mode because those count views are
     * looked up only from the management menu.
     */
    private void loadDashboardSummary() {
        if (!canManage) {
            return;
        }
        RequestTracker apiClient = getClientHolder();
        SocietyApi societyApi = apiClient.retrofit.create(SocietyApi.class);
        Call<MobileDashboardSummary> call = societyApi.getMobileDashboardSummary(societyId);
        new ApiCallback<MobileDashboardSummary>(call, apiClient, null) {
            @Override
            public void onSuccess(MobileDashboardSummary summary) {
                // Counts are formatted for the device locale, so 1234 shows as 1,234 in an English
                // locale.
                NumberFormat format = NumberFormat.getInstance();
                flatCountView.setText(format.format(summary.flatCount));
                memberCountView.setText(format.format(summary.memberCount));
                staffCountView.setText(format.format(summary.staffCount));
                ticketsCountView.setText(format.format(summary.ticketCount));
                visitorCountView.setText(format.format(summary.visitorCount));
                chatTodayView.setText(format.format(summary.chatCount));
                // Kept so chat notifications can add to the server figure without another request.
                chatTodayCount = summary.chatCount;
                // The personal ticket badge is removed from the layout when there are no tickets,
                // for example when myTicketCount is 0.
                if (summary.myTicketCount > 0) {
                    ticketCountView.setVisibility(View.VISIBLE);
                    ticketCountView.setText(format.format(summary.myTicketCount));
                } else {
                    ticketCountView.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Shows the counter that onNotification increases; it is used only when chatTodayView exists,
     * that is in manager mode.
     */
    private void updateChatTodayCount() {
        chatTodayView.setText(String.valueOf(chatTodayCount));
    }


    /**
     * Fetches pending requests with an empty list as the second argument and toggles two
     * indicators from the result.
     */
    private void loadRequests() {
        RequestTracker apiClient = getClientHolder();
        SocietyApi societyApi = apiClient.retrofit.create(SocietyApi.class);
        Call<SocietyRequests> call = societyApi.getRequests(societyId, new ArrayList<>());
        new ApiCallback<SocietyRequests>(call, apiClient, null) {
            @Override
            public void onSuccess(SocietyRequests result) {
                // A null or empty payment list hides the pending indicator.
                if (result.userPayments != null && result.userPayments.size() > 0) {
                    pendingView.setVisibility(View.VISIBLE);
                } else {
                    pendingView.setVisibility(View.GONE);
                }

                // actionsView and noActionView are shown as exact opposites of each other, driven
                // by hasMessage.
                if (result.hasMessage) {
                    actionsView.setVisibility(View.VISIBLE);
                    noActionView.setVisibility(View.GONE);
                } else {
                    actionsView.setVisibility(View.GONE);
                    noActionView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * One timer per carousel: run, supplied in loadSuggestions, advances the pager by one page,
     * and as a page-change callback the task reposts itself after every page change, whether
     * caused by the timer or by a swipe.
     */
    abstract static class AutoScrollTask extends ViewPager2.OnPageChangeCallback
            implements Runnable {

        /**
         * Fixed per carousel when it is built, so carousels on the same screen tend to advance at
         * different moments.
         */
        final int intervalMs;
        /**
         * Null until a timer is scheduled and again after cancelAutoScroll; onPageSelected
         * schedules nothing while it is null.
         */
        Handler handler;
        ViewPager2 pager;
        List<Suggestion> suggestions = new ArrayList<>();
        String category;

        AutoScrollTask(Random random) {
            // nextInt(5) returns 0 to 4, so the interval is between 5000 and 9000 ms; a draw of 2
            // gives (5 + 2) × 1000 = 7000 ms.
            intervalMs = (5 + random.nextInt(5)) * 1000;
        }


        // Restarts the auto-scroll delay whenever the page changes
        @Override
        public void onPageSelected(int position) {
            // Removing the pending post before re-posting keeps at most one post queued per task,
            // and a manual swipe pushes the next automatic advance a full interval later.
            if (handler != null) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, intervalMs);
            }
        }
    }

    /**
     * Holds the single image view of a suggestion page.
     */
    static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        SuggestionViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(android.R.id.icon);
        }
    }

    /**
     * Adds the same horizontal spacing on both sides of every page; loadSuggestions passes the
     * next-item-visible dimension as the spacing.
     */
    static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }

    /**
     * Adapter for one carousel; it maps endless virtual positions onto its list of suggestions and
     * turns a tap into a click report followed by the suggestion's action.
     */
    public static class SuggestionAdapter extends RecyclerView.Adapter<SuggestionViewHolder> {
        private final String baseUrl;
        private final List<Suggestion> suggestions;
        private final Context context;
        private final long societyId;
        private final long userId;
        private final RequestTracker apiClient;
        private final ErrorHandler toaster;

        SuggestionAdapter(Context context, long societyId, long userId,
                          RequestTracker apiClient, ErrorHandler toaster,
                          List<Suggestion> suggestions) {
            this.context = context;
            this.societyId = societyId;
            this.userId = userId;
            this.apiClient = apiClient;
            this.toaster = toaster;
            this.suggestions = suggestions;
            // The base URL is taken from the API session so image URLs point at the same server as
            // the API calls.
            ApiSession session = ApiSession.initialize(context, ApiConfig.getBaseUrl());
            baseUrl = session.getBaseUrl();

        }

        /**
         * The clicked suggestion is read from the view tag set in onBindViewHolder; the click is
         * reported to the server first and the action runs only when that call succeeds.
         */
        private void onSuggestionClick(View view) {
            Suggestion clicked = (Suggestion) view.getTag();
            UrlService urlService = apiClient.retrofit.create(UrlService.class);
            // The path contains the suggestion id and the society id, for example
            // rest/suggestion/5/societies/12/click.
            Call<ResourceState> call = urlService.fetchResourceState("rest/suggestion/" + clicked.id + "/societies/" + societyId + "/click");
            new ApiCallback<ResourceState>(call, apiClient, null) {
                @Override
                public void onSuccess(ResourceState result) {
                    // The action is chosen in order: an explicit Android component, then a URL,
                    // then an info message. A missing target activity or browser is ignored.
                    if (clicked.androidActivity != null && !clicked.androidActivity.isEmpty()) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.putExtra("societyId", societyId);
                            intent.putExtra("userId", userId);
                            if (clicked.queryParams != null && !clicked.queryParams.isEmpty()) {
                                // Query parameters become string extras only when a pair has
                                // exactly one equals sign with text on both sides; for
                                // a=1&b=&c=x=y only a=1 is added.
                                String[] parameterPairs = clicked.queryParams.split("&");
                                for (String pair : parameterPairs) {
                                    String[] keyValue = pair.split("=");
                                    if (keyValue.length == 2 && !keyValue[0].isEmpty() && !keyValue[1].isEmpty()) {
                                        intent.putExtra(keyValue[0], keyValue[1]);
                                    }
                                }
                            }
                            // The component is set after the extras, so the explicit package and
                            // activity decide the target instead of the ACTION_VIEW resolution.
                            intent.setComponent(new ComponentName(clicked.androidPackage, clicked.androidActivity));
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            //no op
                        }
                    } else if (clicked.url != null && !clicked.url.isEmpty()) {
                        try {
                            // The {userId} and {societyId} placeholders are filled in before the
                            // URL is opened; for userId 7, ".../u/{userId}" becomes ".../u/7".
                            String browserUrl = clicked.url
                                    .replace("{userId}", userId + "")
                                    .replace("{societyId}", societyId + "");
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl)));
                        } catch (ActivityNotFoundException e) {
                            //no op
                        }
                    } else {
                        // With neither a component nor a URL, the suggestion's message is shown as
                        // information.
                        toaster.showFormattedInfo(clicked.message);
                    }
                }
            };
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            // The virtual position wraps around the list; with 3 suggestions, position 100 shows
            // 100 % 3 = 1, the second suggestion. The image id is given as the load signature.
            Suggestion item = suggestions.get(position % suggestions.size());
            RequestManagers.forContext(context)
                    .load(baseUrl + "/rest/suggestion/" + item.id + "/image")
                    .signature(new LongCacheKey(item.imageId))
                    .centerInside()
                    .into(holder.imageView);
            holder.imageView.setTag(item);
            holder.imageView.setOnClickListener(this::onSuggestionClick);
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.suggestions_item, parent, false);
            return new SuggestionViewHolder(itemView);
        }


        // Several suggestions repeat endlessly so the pager can keep scrolling
        @Override
        public int getItemCount() {
            // A single suggestion gets exactly one page, so there is nothing to scroll to.
            if (suggestions.size() == 1) {
                return 1;
            }
            return Integer.MAX_VALUE;
        }
    }


    /**
     * Builds one labelled carousel per suggestion set returned for the android platform; an error
     * is shown through the host's toaster.
     */
    private void loadSuggestions() {
        RequestTracker apiClient = getClientHolder();
        SocietyApi societyApi = apiClient.retrofit.create(SocietyApi.class);
        Call<List<SuggestionSet>> call = societyApi.getSuggestions(societyId, "android");
        new ApiCallback<List<SuggestionSet>>(call, apiClient, null) {
            @Override
            public void onError(int statusCode, String message) {
                listener.getToaster().showError(message);
            }

            @Override
            public void onSuccess(List<SuggestionSet> result) {
                Context context = requireContext();
                // An empty result leaves the carousels already on screen in place.
                if (context == null || result.isEmpty()) {
                    return;
                }
                // Old carousels and their timers are removed before the rebuild, so reloading does
                // not stack timers or duplicate views.
                suggestionsContainer.removeAllViews();
                cancelAutoScroll();
                float mgn = context.getResources()
                        .getDimension(R.dimen.viewpager_item_margin);
                float next = context.getResources()
                        .getDimension(R.dimen.viewpager_next_item_visible);

                float offset = mgn + next;
                // Neighbouring pages are pulled toward the current one by margin plus the
                // visible-next width and shortened vertically by a quarter per page of distance;
                // at position 1 the scaleY is 0.75, at position 0 the page is unchanged.
                ViewPager2.PageTransformer transformer = (page, position) -> {
                    float translation = -offset * position;
                    page.setTranslationX(translation);
                    float val = 0.25f;
                    float scale = 1f - val * Math.abs(position);
                    page.setScaleY(scale);
                };
                long userId = SessionHelper.loadUser(context).id;
                // The decoration, transformer and random generator are created once and shared by
                // every carousel built in this pass.
                SpacingItemDecoration decoration = new SpacingItemDecoration((int) next);
                Random random = new Random();
                // Set heights are in dp and are converted to pixels with the display density; a
                // height of 120 at density 2.0 gives 240 px.
                float scale = context.getResources().getDisplayMetrics().density;
                for (SuggestionSet set : result) {
                    // run only advances the pager; rescheduling happens in onPageSelected, which
                    // the page change triggers.
                    AutoScrollTask task = new AutoScrollTask(random) {
                        @Override
                        public void run() {
                            // Skips the advance once the fragment is detached or its activity is
                            // going away, which also ends the chain because no page change
                            // follows.
                            if (getContext() == null || getActivity() == null || getActivity().isFinishing()
                                    || getActivity().isDestroyed()) {
                                return;
                            }
                            int position = pager.getCurrentItem();
                            pager.setCurrentItem(position + 1);
                        }
                    };
                    task.category = set.category;
                    task.suggestions = set.entries;
                    View layout = LayoutInflater.from(context)
                            .inflate(R.layout.suggestions, suggestionsContainer, false);
                    TextView textView = layout.findViewById(android.R.id.text1);
                    textView.setText(task.category);
                    ViewPager2 pager = layout.findViewById(android.R.id.list);
                    pager.setOffscreenPageLimit(1);
                    pager.setPageTransformer(transformer);
                    pager.addItemDecoration(decoration);
                    task.pager = pager;
                    pager.registerOnPageChangeCallback(task);
                    // A height of 0 or less keeps the height from the layout.
                    if (set.height > 0) {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) pager.getLayoutParams();
                        if (params != null) {
                            params.height = (int) (set.height * scale);
                        }
                    }
                    RecyclerView.Adapter<SuggestionViewHolder> adapter = new SuggestionAdapter(context, societyId, userId, getClientHolder(), listener.getToaster(), task.suggestions);
                    pager.setAdapter(adapter);
                    suggestionsContainer.addView(layout);
                    // Only carousels with more than one suggestion get a timer, and only those
                    // tasks go into autoScrollTasks for later cancelling.
                    if (task.suggestions.size() > 1) {
                        // Starting at page 100 of the virtual range leaves pages to swipe back
                        // into; the shown suggestion is 100 modulo the list size.
                        task.pager.setCurrentItem(100);
                        // The handler is created on the thread running onSuccess, and the first
                        // advance comes after the task's interval.
                        task.handler = new Handler();
                        task.handler.postDelayed(task, task.intervalMs);
                        autoScrollTasks.add(task);
                    }
                }
            }
        };

    }

    /**
     * Reloads the visitor list and, for managers, the summary counts that include visitors.
     */
    private void refreshVisitors() {
        loadExpectedVisitors();
        loadDashboardSummary();
    }

    /**
     * Reloads pending requests and, for managers, the summary counts that include tickets.
     */
    private void refreshHelpDesk() {
        loadRequests();
        loadDashboardSummary();
    }

    /**
     * Two chained requests: expected visitors first, then the user's recorded visits, which are
     * added to the same adapter.
     */
    private void loadExpectedVisitors() {
        RequestTracker apiClient = getClientHolder();
        VisitorService visitorService = apiClient.retrofit.create(VisitorService.class);
        Call<List<ExpectedVisitor>> call = visitorService.getExpectedVisitors(societyId);
        // The progress view is shown and the empty message hidden before the first request, so a
        // previous empty state does not stay visible during the reload.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        new ApiCallback<List<ExpectedVisitor>>(call, apiClient, null) {

            @Override
            public void onError(int statusCode, String message) {
                loadingView.setVisibility(View.GONE);
                listener.getToaster().showError(message);
            }

            @Override
            public void onSuccess(List<ExpectedVisitor> visitors) {
                visitorAdapter.setExpectedVisitors(visitors);
                visitorAdapter.notifyDataSetChanged();
                // The progress view stays visible when there are no expected visitors, until the
                // second request finishes.
                if (visitors.size() > 0) {
                    loadingView.setVisibility(View.GONE);
                }

                // The second request starts only after the first succeeds; if the first fails,
                // recorded visits are not loaded.
                VisitorService visitorService2 = getClientHolder().retrofit
                        .create(VisitorService.class);
                Call<List<Visitor>> call2 = visitorService2.getUserVisitors(
                        societyId, 0, 0, 0, 6);
                new ApiCallback<List<Visitor>>(call2, getClientHolder(), null) {

                    @Override
                    public void onError(int statusCode, String message) {
                        loadingView.setVisibility(View.GONE);
                        listener.getToaster().showError(message);
                    }

                    @Override
                    public void onSuccess(List<Visitor> items) {
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        loadingView.setVisibility(View.GONE);
                        visitorAdapter.addVisitorItems(items,
                                flatId);
                        visitorAdapter.notifyDataSetChanged();

                        // The empty message is shown only when neither request produced any item.
                        if (visitorAdapter.getItemCount() <= 0) {
                            // Masking with 0x00FFFFFF removes the alpha byte so only the RGB value
                            // is written into the text; a colour of 0xFF3F51B5 gives #3f51b5 in
                            // place of the #color# placeholder.
                            int color = ContextCompat.getColor(context,
                                    R.color.colorAccent) & 0x00FFFFFF;
                            String hexColor = '#'
                                    + Integer.toHexString(color);
                            String text = getString(R.string.no_dash_visitor)
                                    .replace("#color#", hexColor);
                            emptyView.setText(DialogUtils.fromHtml(text));
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                };
            }
        };
    }

    /**
     * A group whose member list has no entry for this society is deleted from the local table;
     * otherwise the stored group is replaced with the new one. A null or empty member list counts
     * as not a member.
     */
    private void updateGroupMembership(SocietyGroup group) {
        boolean newMember = true;
        List<SocietyGroupMembership> members = group.members;
        if (members != null && !members.isEmpty()) {
            for (SocietyGroupMembership member : members) {
                if (member.societyId == societyId) {
                    newMember = false;
                    break;
                }
            }
        }
        if (newMember) {
            getDbHelper().getSocietyTable().deleteGroup(societyId, group.id);
        } else {
            getDbHelper().getSocietyTable().updateGroup(societyId, group);
        }
    }

    /**
     * Nothing is stored or shown without an activity; the badge update is posted to the UI thread.
     */
    private void setUnreadChatCount(int count) {
        if (getActivity() == null) {
            return;
        }
        unreadChatCount = count;

        getActivity().runOnUiThread(() -> updateChatBadge());
    }

    /**
     * A zero or negative count hides the badge while keeping its space in the layout.
     */
    private void updateChatBadge() {
        if (unreadChatCount <= 0) {
            chatCountView.setVisibility(View.INVISIBLE);
        } else {
            chatCountView.setVisibility(View.VISIBLE);
            chatCountView.setText(String.valueOf(unreadChatCount));
        }
    }


    /**
     * Handles notifications for this society only, and only while the activity is alive. The
     * method returns false in every path.
     */
    @Override
    public boolean onNotification(Notification notification, Object payload) {
        if (notification.societyId != societyId) {
            return false;
        }
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return false;
        }
        switch (notification.notificationType) {
            case Chat:
                // Chat messages the user sent are skipped so they do not count as unread.
                if (notification.addedBy != currentUserId) {
                    ChatMessage message = (ChatMessage) payload;
                    // A partial notification is not stored as a message, but it still increases
                    // the unread counts.
                    if (!notification.partial) {
                        getDbHelper().getChatTable().insertMessage(message);
                    }
                    // The unread count is raised both in the database, per group, and in the
                    // in-memory badge, so onResume's recount and the badge agree.
                    getDbHelper().getChatTable().incrementUnreadCount(message.groupId, societyId);
                    setUnreadChatCount(unreadChatCount + 1);
                    chatTodayCount++;
                    // chatTodayView exists only in manager mode.
                    if (chatTodayView != null) {
                        getActivity().runOnUiThread(() -> updateChatTodayCount());
                    }
                }
                break;
            // Group changes update or delete the locally stored group through
            // updateGroupMembership.
            case SocietyGroup:
                updateGroupMembership((SocietyGroup) payload);
                break;
            case ChatGroupDeleted:
                ChatGroup group = (ChatGroup) payload;
                getDbHelper().getChatTable().deleteGroup(group.id);
                break;
            // Each of these types can change pending requests or payments, so they reload only the
            // request indicators.
            case ManageMember:
            case RequestComplete:
            case DocumentVerification:
            case PaymentVerification:
            case Payment:
            case PaymentRejected:
            case License:
            case PaymentGroupVerification:
            case PaymentGroupRejected:
            case SocietyJoin:
            case RemovedFromSociety:
            case SocietyPoll:
            case ApartmentDocument:
            case Notice:
                getActivity().runOnUiThread(() -> loadRequests());
                break;
            // Visitor events reload the visitor list and the manager counts.
            case VisitorApproval:
            case VisitorArrival:
                getActivity().runOnUiThread(() -> refreshVisitors());
                break;
            case HelpDesk:
                getActivity().runOnUiThread(() -> refreshHelpDesk());
                break;

        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unread counts are stored per chat group; their sum is the badge value. For example,
        // groups holding 2 and 5 unread messages give 7, which replaces whatever notifications
        // added while the fragment was paused.
        LongSparseArray<Integer> array = getDbHelper().getChatTable().queryUnreadCounts(societyId);
        int count = 0;
        int size = array.size();
        for (int index = 0; index < size; index++) {
            count += array.valueAt(index);
        }
        setUnreadChatCount(count);
    }
}
