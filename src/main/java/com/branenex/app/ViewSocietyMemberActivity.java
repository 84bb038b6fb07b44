/*
 * Shows one society member's summary, loaded by the society and user ids from the launching
 * intent: photo, name, role, flats, dues, tickets and vehicles. It also lets the viewer edit that
 * member. Four nested fragments open in fragmentHost for permissions, notification exclusions,
 * flats and vehicles. They reach the activity through SocietyMemberView and change the one
 * SocietyMemberDetail that getMemberDetail returns, then call showProgress, which patches the
 * whole member and broadcasts code 18 so open fragments redraw. After a flat or vehicle change,
 * local broadcasts 71 and 58 reload the fragment lists and the summary; most handlers assume the
 * summary has already loaded.
 */
package com.branenex.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Apartment;
import com.branenex.model.ApartmentMember;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.ResourceState;
import com.branenex.model.ShallowReference;
import com.branenex.model.SocietyMember;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyMemberSummary;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPermissions;
import com.branenex.model.SocietyVehicleDetail;
import com.branenex.model.TicketCategory;
import com.branenex.model.UserApartment;
import com.nex3z.flowlayout.FlowLayout;

import app.callback.TaskCallback;

import app.api.ApiSession;
import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.FilePicker;
import app.api.RequestTracker;
import app.api.StaffApi;
import app.api.VehicleService;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;

/**
 * Implements View.OnClickListener for the header rows, SocietyMemberView as the surface the nested
 * fragments reach by casting getActivity(), and FlatPickerFragment.FlatPickerHost to receive flat
 * selections. Fragments never keep their own copy of the member; they read and mutate it through
 * getMemberDetail on each use.
 */
public class ViewSocietyMemberActivity extends BaseActivity implements View.OnClickListener, SocietyMemberView, FlatPickerFragment.FlatPickerHost {
    /**
     * Both ids come from intent extras with 0 as the default and never change afterwards; they key
     * the summary request, the photo URL, the reminder, the bills screen and every child fragment.
     */
    private long societyId;
    private long userId;
    private ImageView photoView;
    private TextView nameView;
    private TextView detailsView;
    private TextView flatView;
    private TextView duesView;
    private TextView ticketsView;
    private TextView vehicleView;
    private View defaulterLabel;
    private ImageView unregisteredIcon;
    /**
     * Holds one detail fragment at a time. Each open path makes it visible before replacing the
     * fragment, and refresh hides it again 300 ms after the removal commits.
     */
    private FrameLayout fragmentHost;
    /**
     * Container with id android.R.id.button1 that showFlatPicker fills with FlatPickerFragment;
     * dismissPicker hides it after the same delayed path used for fragmentHost.
     */
    private FrameLayout progressHost;
    private ErrorHandler errorToaster;
    /**
     * Null until loadMemberSummary succeeds. Its member field is the single SocietyMemberDetail
     * that every fragment edits in place and that showProgress sends and then replaces with the
     * server's reply.
     */
    private SocietyMemberSummary memberSummary;
    /**
     * Non-null only while a detail fragment is in fragmentHost; refresh and onBackPressed decide
     * what to close from it and clear it after removal.
     */
    private BaseFragment currentFragment;
    /**
     * Non-null only while the flat picker is shown; onBackPressed checks it before
     * currentFragment, so back closes the picker first.
     */
    private BaseFragment pickerFragment;

    private void hideFragmentHost() {
        fragmentHost.setVisibility(View.GONE);
    }

    /**
     * Goes through runOnUiThread; when it is invoked from the main-looper Handler below, the hide
     * runs at once on that same thread.
     */
    private void hideFragmentHostOnUiThread() {
        getActivity().runOnUiThread(this::hideFragmentHost);
    }

    /**
     * The 300 ms delay keeps fragmentHost visible while the removed fragment's close transition
     * plays. refresh registers this with runOnCommit, so the timer starts only once the removal
     * has been committed.
     */
    private void scheduleHideFragmentHost() {
        new Handler(getMainLooper()).postDelayed(this::hideFragmentHostOnUiThread, 300);
    }

    private void hideProgressHost() {
        progressHost.setVisibility(View.GONE);
    }

    /**
     * Same runOnUiThread routing as hideFragmentHostOnUiThread, for the picker container.
     */
    private void hideProgressHostOnUiThread() {
        getActivity().runOnUiThread(this::hideProgressHost);
    }

    /**
     * Registered by dismissPicker through runOnCommit, so progressHost goes GONE 300 ms after the
     * picker's removal is committed.
     */
    private void scheduleHideProgressHost() {
        new Handler(getMainLooper()).postDelayed(this::hideProgressHostOnUiThread, 300);
    }

    /**
     * OK handler of the basic-details dialog. A name that is blank after trimming shows an error
     * and leaves the member untouched. Otherwise it copies the trimmed name and email, plus the
     * dial code and number from MobileNumberControl, into the shared userInfo, and showProgress
     * sends the patch. The dialog and which parameters are not read.
     */
    private void saveBasicDetails(EditText name, EditText emailId, MobileNumberControl mobileNo, DialogInterface dialog, int which) {
        String n = name.getText().toString().trim();
        if (n.isEmpty()) {
            errorToaster.showError("Name is required");
            return;
        }
        // The fields are written before the request is made. If the patch is rejected,
        // memberSummary keeps the edited values until the next loadMemberSummary replaces it.
        memberSummary.member.userInfo.name = name.getText().toString().trim();
        memberSummary.member.userInfo.email = emailId.getText().toString().trim();
        memberSummary.member.userInfo.dialCode = mobileNo.getDialCode();
        memberSummary.member.userInfo.mobile = mobileNo.getMobileNumber();
        showProgress();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Called from the member-type dialog in onSelectionDone with the chosen list index.
     * DialogUtils turns that one index into both the member type and its sub-type code, so the
     * item order of R.array.apartment_member_type must match what those helpers expect. The
     * request pairs the new ApartmentMember link with the viewed member's current userInfo.
     */
    private void addToApartment(Apartment flat, DialogInterface dialog, int which) {
        ApartmentMember am = new ApartmentMember();
        am.apartmentId = flat.id;
        am.userId = userId;
        am.memberType = DialogUtils.memberTypeFromCode(which);
        am.subType = DialogUtils.memberTypeCodeOf(which);

        ApartmentMemberDetail amd = new ApartmentMemberDetail();
        amd.memberInfo = am;
        amd.userInfo = memberSummary.member.userInfo;

        // ApiCallback receives the Call, the state from initState() and this activity as the
        // tracker; failures surface through errorToaster and nothing in memberSummary changes
        // here.
        Call<ApartmentMemberDetail> c = initState().retrofit.create(ApartmentService.class).addApartmentMember(flat.id, amd);
        new ApiCallback<ApartmentMemberDetail>(c, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorToaster.showError(message);
            }

            @Override
            public void onSuccess(ApartmentMemberDetail data) {
                // Code 71 is handled by this activity's onBroadcastReceived, which reloads the
                // summary, and by an open ApartmentsFragment, which reloads its flat list.
                Intent broadcast = new Intent("action");
                broadcast.putExtra("code", 71);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
            }
        };
    }

    /**
     * Shows and edits the member's type, role, help-desk ticket categories and per-area
     * permissions. bindPermissionViews computes every row from the member's SocietyPermissions. A
     * row's click opens a picker whose callback writes byte flags into that same object and calls
     * host.showProgress only when a value changed. The activity's patch success broadcasts code
     * 18, which makes onBroadcastReceived run bindPermissionViews again.
     */
    public static class PermissionsFragment extends BaseFragment implements View.OnClickListener {
        private TextView memberTypeView;
        private TextView roleView;
        private TextView categoryLabel;
        private FlowLayout categoryFlow;
        private TextView manageAccountsView;
        private TextView manageDirectoryView;
        private TextView manageNoticesView;
        private TextView manageHelpDeskView;
        private TextView manageDocumentsView;
        private TextView manageFacilitiesView;
        private TextView manageVehiclesView;
        private TextView editSocietyView;
        private TextView manageStaffView;
        private TextView manageSmsView;
        private TextView manageFlatsView;
        private TextView manageVisitorsView;
        private TextView viewChatView;
        private TextView viewMeetingsView;
        private TextView viewPollsView;
        private TextView intercomView;
        /**
         * Resolved from R.color.colorAccent in onCreateView. bindPermissionViews draws a row in
         * this color or in black according to the member's type and the session permissions.
         */
        private int accentColor;
        /**
         * Permissions from SessionHelper for the member's society, read once in onCreateView. They
         * only decide row colors; row texts come from the member's own permissions.
         */
        private SocietyPermissions permissions;
        /**
         * The hosting activity cast in onCreateView. Every handler reaches the shared member
         * detail through it, so it must be set before any click or broadcast is handled.
         */
        private SocietyMemberView host;

        /**
         * Close only asks the host to remove this fragment. Each picker has already called
         * host.showProgress for its change, so nothing is sent here.
         */
        private void onCloseClick(View v) {
            host.refresh();
        }

        /**
         * Clears the list but sets mode 2, and renderTicketCategories then turns an empty mode 2
         * into 0. Trace: mode 1 with the all chip tapped gives ticketCategory 2 and an empty list;
         * render sets it to 0 and draws none; host.showProgress then patches with 0.
         */
        private void clearTicketCategories(SocietyMemberDetail smd, View v) {
            smd.memberInfo.ticketCategory = 2;
            smd.memberInfo.categories.clear();
            renderTicketCategories();
            host.showProgress();
        }

        /**
         * The tapped remove button carries its TicketCategory as tag, and the entry is matched by
         * id, not by reference. If no entry matches, index stays -1 and nothing is redrawn or
         * saved. Removing the last entry makes render reset the mode from 2 to 0 before the patch
         * goes out.
         */
        private void removeTicketCategory(SocietyMemberDetail smd, View v) {
            int index = -1;
            TicketCategory category = (TicketCategory) v.getTag();
            for (int i = 0; i < smd.memberInfo.categories.size(); i++) {
                TicketCategory category1 = smd.memberInfo.categories.get(i);
                if (category1.id == category.id) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                smd.memberInfo.categories.remove(index);
                renderTicketCategories();
                host.showProgress();
            }
        }

        /**
         * Works in two passes: it first colors each row from the session permissions and the
         * member's type, then writes each row's text from the member's own permissions. It runs
         * from onCreateView and again on every code 18 broadcast, so it has to overwrite text,
         * color and visibility fully rather than rely on earlier state.
         */
        private void bindPermissionViews() {
            SocietyMemberDetail smd = host.getMemberDetail();
            memberTypeView.setText(DialogUtils.societyMemberTypeLabel(getContext(), smd.memberInfo.memberType));

            // For an Admin member only the role and intercom rows are accented. This matches
            // onClick, where every other row except member type returns early for Admin.
            if (smd.memberInfo.memberType == SocietyMemberType.Admin) {
                manageAccountsView.setTextColor(Color.BLACK);
                manageDirectoryView.setTextColor(Color.BLACK);
                manageNoticesView.setTextColor(Color.BLACK);
                manageHelpDeskView.setTextColor(Color.BLACK);
                manageDocumentsView.setTextColor(Color.BLACK);
                manageFacilitiesView.setTextColor(Color.BLACK);
                viewChatView.setTextColor(Color.BLACK);
                viewMeetingsView.setTextColor(Color.BLACK);
                viewPollsView.setTextColor(Color.BLACK);
                intercomView.setTextColor(accentColor);
                manageVehiclesView.setTextColor(Color.BLACK);
                editSocietyView.setTextColor(Color.BLACK);
                manageStaffView.setTextColor(Color.BLACK);
                manageSmsView.setTextColor(Color.BLACK);
                manageFlatsView.setTextColor(Color.BLACK);
                manageVisitorsView.setTextColor(Color.BLACK);
                roleView.setTextColor(accentColor);
            } else {
                // For other member types a row is accented when the session permissions allow that
                // area. Intercom, chat, meetings and polls all follow canManageDirectory.
                manageAccountsView.setTextColor(permissions.canViewAccounts() ? accentColor : Color.BLACK);
                manageDirectoryView.setTextColor(permissions.canViewDirectory() ? accentColor : Color.BLACK);
                manageNoticesView.setTextColor(permissions.canViewNotices() ? accentColor : Color.BLACK);
                manageHelpDeskView.setTextColor(permissions.canViewHelpDesk() ? accentColor : Color.BLACK);
                manageDocumentsView.setTextColor(permissions.canViewDocuments() ? accentColor : Color.BLACK);
                manageFacilitiesView.setTextColor(permissions.canViewFacilities() ? accentColor : Color.BLACK);
                intercomView.setTextColor(permissions.canManageDirectory() ? accentColor : Color.BLACK);
                viewChatView.setTextColor(permissions.canManageDirectory() ? accentColor : Color.BLACK);
                viewMeetingsView.setTextColor(permissions.canManageDirectory() ? accentColor : Color.BLACK);
                viewPollsView.setTextColor(permissions.canManageDirectory() ? accentColor : Color.BLACK);

                // Resident members get black vehicles, society, staff, SMS, flats, visitors and
                // role rows; onClick likewise returns early for Resident on each of those rows.
                if (smd.memberInfo.memberType == SocietyMemberType.Resident) {
                    manageVehiclesView.setTextColor(Color.BLACK);
                    editSocietyView.setTextColor(Color.BLACK);
                    manageStaffView.setTextColor(Color.BLACK);
                    manageSmsView.setTextColor(Color.BLACK);
                    manageFlatsView.setTextColor(Color.BLACK);
                    manageVisitorsView.setTextColor(Color.BLACK);
                    roleView.setTextColor(Color.BLACK);
                } else {
                    manageVehiclesView.setTextColor(permissions.canManageVehicles() ? accentColor : Color.BLACK);
                    editSocietyView.setTextColor(permissions.canEditSociety() ? accentColor : Color.BLACK);
                    manageStaffView.setTextColor(permissions.canManageStaff() ? accentColor : Color.BLACK);
                    manageSmsView.setTextColor(permissions.canManageSMS() ? accentColor : Color.BLACK);
                    manageFlatsView.setTextColor(permissions.canManageFlats() ? accentColor : Color.BLACK);
                    manageVisitorsView.setTextColor(permissions.canManageVisitors() ? accentColor : Color.BLACK);
                    roleView.setTextColor(accentColor);
                }
            }

            // From here on the edited member's own permissions are shown, not the viewer's
            SocietyPermissions permissions = smd.memberInfo.permissions;
            // Residents show N/A as role, see the visitor and vehicle rows relabeled as personal
            // ones, and have the category section hidden. Other types show their role, and the
            // category section appears only when they can manage the help desk.
            if (smd.memberInfo.memberType == SocietyMemberType.Resident) {
                roleView.setText(R.string.n_a);
                manageVisitorsView.setText(R.string.personal_visitors);
                manageVehiclesView.setText(R.string.personal_vehicles);
                categoryFlow.setVisibility(View.GONE);
                categoryLabel.setVisibility(View.GONE);
            } else {
                // A null role and an empty role are both shown as not specified.
                if (smd.memberInfo.role == null || smd.memberInfo.role.isEmpty()) {
                    roleView.setText(R.string.not_specified);
                } else {
                    roleView.setText(smd.memberInfo.role);
                }
                manageVisitorsView.setText(permissions.canManageVisitors() ? R.string.can_manage : R.string.not_allowed);
                setPermissionLabel(manageVehiclesView, permissions.canViewVehicles(), permissions.canManageVehicles());
                if (permissions.canManageHelpDesk()) {
                    categoryFlow.setVisibility(View.VISIBLE);
                    categoryLabel.setVisibility(View.VISIBLE);
                    renderTicketCategories();
                } else {
                    categoryFlow.setVisibility(View.GONE);
                    categoryLabel.setVisibility(View.GONE);
                }
            }

            // Builds the accounts label from four flags. Example: approve expenses, ledger and
            // bills all granted leave canManageAll true, giving can_manage. With expenses and
            // bills managed but no ledger, the ledger branch clears canManageAll and the text is
            // "Manage Expenses, Apartment Bills". With view granted and no manage flag, it shows
            // view only.
            if (permissions.canViewAccounts()) {
                boolean isAllowed = false, canManageAll = false;
                StringBuilder sb = new StringBuilder();
                if (permissions.canApproveExpenses()) {
                    // Approval or plain expense management both seed canManageAll as true. Each
                    // later flag that is missing clears it, so it ends true only when ledger and
                    // bills are granted as well.
                    isAllowed = canManageAll = true;
                    sb.append("Expenses and Approval");
                } else if (permissions.canManageExpenses()) {
                    isAllowed = canManageAll = true;
                    sb.append("Expenses");
                }
                // isAllowed records whether anything has been appended yet, so the ", " separator
                // goes only between items and never in front of the first.
                if (permissions.canManageLedger()) {
                    if (isAllowed)
                        sb.append(", ");
                    else
                        isAllowed = true;
                    sb.append("Ledgers");
                } else {
                    canManageAll = false;
                }
                if (permissions.canManageBills()) {
                    if (isAllowed)
                        sb.append(", ");
                    else
                        isAllowed = true;
                    sb.append("Apartment Bills");
                } else {
                    canManageAll = false;
                }
                if (canManageAll) {
                    manageAccountsView.setText(R.string.can_manage);
                } else if (isAllowed) {
                    manageAccountsView.setText("Manage " + sb.toString());
                } else {
                    manageAccountsView.setText(R.string.view_only);
                }
            } else {
                manageAccountsView.setText(R.string.not_allowed);
            }

            setPermissionLabel(manageDirectoryView, permissions.canViewDirectory(), permissions.canManageDirectory());
            setPermissionLabel(manageNoticesView, permissions.canViewNotices(), permissions.canManageNotices());
            setPermissionLabel(manageHelpDeskView, permissions.canViewHelpDesk(), permissions.canManageHelpDesk());
            setPermissionLabel(manageDocumentsView, permissions.canViewDocuments(), permissions.canManageDocuments());
            setPermissionLabel(manageFacilitiesView, permissions.canViewFacilities(), permissions.canManageFacilities());

            editSocietyView.setText(permissions.canEditSociety() ? R.string.can_change : R.string.not_allowed);
            manageStaffView.setText(permissions.canManageStaff() ? R.string.can_manage : R.string.view_only);
            manageSmsView.setText(permissions.canManageSMS() ? R.string.can_manage : R.string.not_allowed);
            // Without manageFlats, flats shows view only when canManage() on the member's
            // permissions is true, and not allowed otherwise.
            manageFlatsView.setText(permissions.canManageFlats() ? R.string.can_manage : (permissions.canManage() ? R.string.view_only : R.string.not_allowed));
            viewChatView.setText(permissions.canViewChat() ? R.string.allowed : R.string.not_allowed);
            viewMeetingsView.setText(permissions.canViewMeetings() ? R.string.allowed : R.string.not_allowed);
            viewPollsView.setText(permissions.canViewPolls() ? R.string.allowed : R.string.not_allowed);

            // The two flags block each direction on its own. Example: noIntercomIn true with
            // noIntercomOut false shows outgoing only; the reverse shows incoming only; both true
            // shows not allowed.
            if (smd.memberInfo.noIntercomIn && smd.memberInfo.noIntercomOut) {
                intercomView.setText(R.string.not_allowed);
            } else if (smd.memberInfo.noIntercomIn) {
                intercomView.setText(R.string.outgoing_only);
            } else if (smd.memberInfo.noIntercomOut) {
                intercomView.setText(R.string.incoming_only);
            } else {
                intercomView.setText(R.string.allowed);
            }
        }

        /**
         * The arguments bundle is empty because every value is read from the host when the view is
         * created.
         */
        static PermissionsFragment newInstance() {
            PermissionsFragment f = new PermissionsFragment();
            f.setArguments(new Bundle());
            return f;
        }

        /**
         * Rebuilds the chips from ticketCategory. Mode 1 gives one removable all-ticket-types
         * chip, mode 2 one removable chip per category, and any other value one none chip without
         * a remove button.
         */
        private void renderTicketCategories() {
            final SocietyMemberDetail smd = host.getMemberDetail();
            LayoutInflater inflater = getLayoutInflater();
            int count = categoryFlow.getChildCount();
            // Removes count-1 children from the front and keeps the last child of the flow.
            // Example: with four children, index 0 is removed three times and only the original
            // fourth stays; the new chips are then inserted ahead of it.
            for (int k = count; k > 1; k--) {
                categoryFlow.removeViewAt(0);
            }
            switch (smd.memberInfo.ticketCategory) {
                case 1:
                    View view = inflater.inflate(R.layout.inline_item_with_delete, categoryFlow, false);
                    TextView tv = view.findViewById(R.id.tagValue);
                    View rb = view.findViewById(R.id.removeTag);
                    tv.setText(R.string.all_ticket_types);
                    // Removing the all chip goes through clearTicketCategories, which switches the
                    // member to an empty category list.
                    rb.setOnClickListener(v -> clearTicketCategories(smd, v));
                    categoryFlow.addView(view, 0);
                    break;

                case 2:
                    // A null or empty list under mode 2 is normalized to 0 in the shared detail.
                    // Callers draw before calling host.showProgress, so that 0 is the value that
                    // gets saved.
                    if (smd.memberInfo.categories == null || smd.memberInfo.categories.isEmpty()) {
                        smd.memberInfo.ticketCategory = 0;
                        View view1 = inflater.inflate(R.layout.inline_item_with_delete, categoryFlow, false);
                        TextView tv1 = view1.findViewById(R.id.tagValue);
                        View rb1 = view1.findViewById(R.id.removeTag);
                        tv1.setText(R.string.none);
                        rb1.setVisibility(View.GONE);
                        categoryFlow.addView(view1, 0);
                    } else {
                        int i = 0;
                        for (TicketCategory category : smd.memberInfo.categories) {
                            View view1 = inflater.inflate(R.layout.inline_item_with_delete, categoryFlow, false);
                            TextView tv1 = view1.findViewById(R.id.tagValue);
                            View rb1 = view1.findViewById(R.id.removeTag);
                            tv1.setText(category.name);
                            // The category is kept on the remove button for removeTicketCategory,
                            // and the rising index i keeps the chips in list order ahead of the
                            // retained last child.
                            rb1.setTag(category);
                            rb1.setOnClickListener(v -> removeTicketCategory(smd, v));
                            categoryFlow.addView(view1, i++);
                        }
                    }
                    break;

                default:
                    View view1 = inflater.inflate(R.layout.inline_item_with_delete, categoryFlow, false);
                    TextView tv1 = view1.findViewById(R.id.tagValue);
                    View rb1 = view1.findViewById(R.id.removeTag);
                    tv1.setText(R.string.none);
                    rb1.setVisibility(View.GONE);
                    categoryFlow.addView(view1, 0);
                    break;
            }
        }

        /**
         * Manage is shown only when view is also granted: canView false reads not allowed even if
         * canManage is true.
         */
        private void setPermissionLabel(TextView target, boolean canView, boolean canManage) {
            if (canView) {
                if (canManage) {
                    target.setText(R.string.can_manage);
                } else {
                    target.setText(R.string.view_only);
                }
            } else {
                target.setText(R.string.not_allowed);
            }
        }

        /**
         * The listener gets index 0 for not allowed, 1 for view only and 2 for can manage.
         * Residents are offered only the first two, so the three-level save methods never receive
         * 2 for them.
         */
        private void showThreeWayPicker(DialogInterface.OnClickListener listener) {
            SocietyMemberDetail smd = host.getMemberDetail();
            String[] options;
            if (smd.memberInfo.memberType == SocietyMemberType.Resident) {
                options = new String[]{getString(R.string.not_allowed), getString(R.string.view_only)};
            } else {
                options = new String[]{getString(R.string.not_allowed), getString(R.string.view_only), getString(R.string.can_manage)};
            }
            AlertDialog.Builder ab = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            ab.setItems(options, listener);
            ab.show();
        }

        /**
         * Index 0 is not allowed and 1 is allowed; the two-way save methods store byte 1 for index
         * 0 and 2 for any other index.
         */
        private void showTwoWayPicker(DialogInterface.OnClickListener listener) {
            String[] options = {getString(R.string.not_allowed), getString(R.string.allowed)};
            AlertDialog.Builder ab = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            ab.setItems(options, listener);
            ab.show();
        }

        // Permission bytes: 1 = not granted, 2 = granted
        private void saveFacilitiesPermission(DialogInterface dialog, int which) {
            // The old values are captured first, so picking the level already in place sends no
            // patch. There is no default branch, so an index outside 0 to 2 leaves both flags
            // unchanged.
            SocietyMemberDetail smd = host.getMemberDetail();
            int prevViewFacilities = smd.memberInfo.permissions.viewFacilities;
            int prevManageFacilities = smd.memberInfo.permissions.manageFacilities;

            switch (which) {
                case 0:
                    smd.memberInfo.permissions.manageFacilities = 1;
                    smd.memberInfo.permissions.viewFacilities = 1;
                    break;
                case 1:
                    smd.memberInfo.permissions.manageFacilities = 1;
                    smd.memberInfo.permissions.viewFacilities = 2;
                    break;
                case 2:
                    smd.memberInfo.permissions.manageFacilities = 2;
                    smd.memberInfo.permissions.viewFacilities = 2;
                    break;
            }

            if (prevViewFacilities != smd.memberInfo.permissions.viewFacilities || prevManageFacilities != smd.memberInfo.permissions.manageFacilities) {
                host.showProgress();
            }
        }

        /**
         * Same three-level mapping as facilities: 0 clears both flags, 1 grants view only and 2
         * grants view and manage; onClick opens it only for members who are neither Resident nor
         * Admin.
         */
        private void saveVehiclesPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int prevViewVehicles = smd.memberInfo.permissions.viewVehicles;
            int prevManageVehicles = smd.memberInfo.permissions.manageVehicles;

            switch (which) {
                case 0:
                    smd.memberInfo.permissions.manageVehicles = 1;
                    smd.memberInfo.permissions.viewVehicles = 1;
                    break;
                case 1:
                    smd.memberInfo.permissions.manageVehicles = 1;
                    smd.memberInfo.permissions.viewVehicles = 2;
                    break;
                case 2:
                    smd.memberInfo.permissions.manageVehicles = 2;
                    smd.memberInfo.permissions.viewVehicles = 2;
                    break;
            }
            if (prevViewVehicles != smd.memberInfo.permissions.viewVehicles || prevManageVehicles != smd.memberInfo.permissions.manageVehicles) {
                host.showProgress();
            }
        }

        /**
         * Two-way choice stored as a byte: which 0 gives 1 and any other index gives 2, and the
         * patch is skipped when the byte did not change.
         */
        private void saveEditSocietyPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int prevEditSociety = smd.memberInfo.permissions.editSociety;

            smd.memberInfo.permissions.editSociety = (byte) (which == 0 ? 1 : 2);

            if (prevEditSociety != smd.memberInfo.permissions.editSociety) {
                host.showProgress();
            }
        }

        /**
         * Reached only from the two-way picker that onClick opens for members who are neither
         * Resident nor Admin; the staff row then reads can manage or view only.
         */
        private void saveManageStaffPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int prevManageStaff = smd.memberInfo.permissions.manageStaff;

            smd.memberInfo.permissions.manageStaff = (byte) (which == 0 ? 1 : 2);

            if (prevManageStaff != smd.memberInfo.permissions.manageStaff) {
                host.showProgress();
            }
        }

        /**
         * Same byte mapping as the other two-way saves; the SMS row shows can manage for 2 and not
         * allowed for 1.
         */
        private void saveManageSmsPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int prevManageSMS = smd.memberInfo.permissions.manageSMS;

            smd.memberInfo.permissions.manageSMS = (byte) (which == 0 ? 1 : 2);

            if (prevManageSMS != smd.memberInfo.permissions.manageSMS) {
                host.showProgress();
            }
        }

        /**
         * Byte 2 shows as can manage. For byte 1 bindPermissionViews shows view only or not
         * allowed, depending on canManage().
         */
        private void saveManageFlatsPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int prevManageFlats = smd.memberInfo.permissions.manageFlats;

            smd.memberInfo.permissions.manageFlats = (byte) (which == 0 ? 1 : 2);

            if (prevManageFlats != smd.memberInfo.permissions.manageFlats) {
                host.showProgress();
            }
        }

        /**
         * Byte 2 makes the visitors row read can manage for members who are not Residents;
         * Resident rows are only relabeled as personal visitors.
         */
        private void saveManageVisitorsPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int prevManageVisitors = smd.memberInfo.permissions.manageVisitors;

            smd.memberInfo.permissions.manageVisitors = (byte) (which == 0 ? 1 : 2);

            if (prevManageVisitors != smd.memberInfo.permissions.manageVisitors) {
                host.showProgress();
            }
        }

        /**
         * onClick opens this for any member that is not Admin, Residents included; the chat row
         * reads allowed for byte 2.
         */
        private void saveViewChatPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int prevViewChat = smd.memberInfo.permissions.viewChat;

            smd.memberInfo.permissions.viewChat = (byte) (which == 0 ? 1 : 2);

            if (prevViewChat != smd.memberInfo.permissions.viewChat) {
                host.showProgress();
            }
        }

        /**
         * Same mapping for meetings; no patch is sent when the stored byte already matches the
         * choice.
         */
        private void saveViewMeetingsPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int prevViewMeetings = smd.memberInfo.permissions.viewMeetings;

            smd.memberInfo.permissions.viewMeetings = (byte) (which == 0 ? 1 : 2);

            if (prevViewMeetings != smd.memberInfo.permissions.viewMeetings) {
                host.showProgress();
            }
        }

        /**
         * Same mapping for polls, reached for every member type except Admin.
         */
        private void saveViewPollsPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int prevViewPolls = smd.memberInfo.permissions.viewPolls;

            smd.memberInfo.permissions.viewPolls = (byte) (which == 0 ? 1 : 2);

            if (prevViewPolls != smd.memberInfo.permissions.viewPolls) {
                host.showProgress();
            }
        }

        /**
         * The index meaning depends on the member type and must match the options built in
         * onClick. Admin: 0 is allowed (neither blocked), 1 is outgoing only (incoming blocked).
         * Others: 0 blocks both, 1 blocks neither, 2 blocks outgoing (incoming only), 3 blocks
         * incoming (outgoing only).
         */
        private void saveIntercomPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            boolean prevInField = smd.memberInfo.noIntercomIn;
            boolean prevOutField = smd.memberInfo.noIntercomOut;
            if (smd.memberInfo.memberType == SocietyMemberType.Admin) {
                if (which == 0) {
                    smd.memberInfo.noIntercomIn = false;
                    smd.memberInfo.noIntercomOut = false;
                } else {
                    smd.memberInfo.noIntercomIn = true;
                    smd.memberInfo.noIntercomOut = false;
                }
            } else {
                switch (which) {
                    case 0:
                        smd.memberInfo.noIntercomIn = true;
                        smd.memberInfo.noIntercomOut = true;
                        break;

                    case 1:
                        smd.memberInfo.noIntercomIn = false;
                        smd.memberInfo.noIntercomOut = false;
                        break;

                    case 2:
                        smd.memberInfo.noIntercomIn = false;
                        smd.memberInfo.noIntercomOut = true;
                        break;

                    case 3:
                        smd.memberInfo.noIntercomIn = true;
                        smd.memberInfo.noIntercomOut = false;
                        break;
                }
            }

            if (prevInField != smd.memberInfo.noIntercomIn || prevOutField != smd.memberInfo.noIntercomOut) {
                host.showProgress();
            }
        }

        /**
         * Maps item 0 to Admin, 2 to Manager, and 1 or any other index to Resident; the item order
         * of R.array.society_member_type has to match.
         */
        private void saveMemberType(DialogInterface dialog, int which) {
            SocietyMemberType memberType;
            switch (which) {
                case 0:
                    memberType = SocietyMemberType.Admin;
                    break;

                case 1:
                default:
                    memberType = SocietyMemberType.Resident;
                    break;

                case 2:
                    memberType = SocietyMemberType.Manager;
                    break;
            }
            // Only a real change is saved. The rows switch to the new type's colors and options
            // when the code 18 broadcast makes bindPermissionViews run again.
            if (host.getMemberDetail().memberInfo.memberType != memberType) {
                host.getMemberDetail().memberInfo.memberType = memberType;
                host.showProgress();
            }
        }

        /**
         * Used only for Residents through the two-item accounts dialog. It changes viewAccounts
         * alone and leaves the manage flags as they were.
         */
        private void saveViewAccountsPermission(DialogInterface dialog, int which) {
            int viewAccounts = which == 0 ? 1 : 2;

            if (host.getMemberDetail().memberInfo.permissions.viewAccounts != viewAccounts) {
                host.getMemberDetail().memberInfo.permissions.viewAccounts = (byte) viewAccounts;
                host.showProgress();
            }
        }

        /**
         * The index order follows the seven options built in onClick for non-Resident members. All
         * five account bytes are rewritten together and compared with the snapshot, so one patch
         * covers any combination.
         */
        private void saveAccountsPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            byte oldVal1 = smd.memberInfo.permissions.viewAccounts;
            byte oldVal2 = smd.memberInfo.permissions.manageLedger;
            byte oldVal3 = smd.memberInfo.permissions.manageExpenses;
            byte oldVal4 = smd.memberInfo.permissions.approveExpenses;
            byte oldVal5 = smd.memberInfo.permissions.manageBills;
            switch (which) {
                case 0: // not allowed
                    smd.memberInfo.permissions.viewAccounts = 1;
                    smd.memberInfo.permissions.manageLedger = 1;
                    smd.memberInfo.permissions.manageExpenses = 1;
                    smd.memberInfo.permissions.approveExpenses = 1;
                    smd.memberInfo.permissions.manageBills = 1;
                    break;
                case 1: // view accounts only
                    smd.memberInfo.permissions.viewAccounts = 2;
                    smd.memberInfo.permissions.manageLedger = 1;
                    smd.memberInfo.permissions.manageExpenses = 1;
                    smd.memberInfo.permissions.approveExpenses = 1;
                    smd.memberInfo.permissions.manageBills = 1;
                    break;
                case 2: // manage everything
                    smd.memberInfo.permissions.viewAccounts = 2;
                    smd.memberInfo.permissions.manageLedger = 2;
                    smd.memberInfo.permissions.manageExpenses = 2;
                    smd.memberInfo.permissions.approveExpenses = 2;
                    smd.memberInfo.permissions.manageBills = 2;
                    break;
                case 3: // manage and approve expenses only
                    smd.memberInfo.permissions.viewAccounts = 2;
                    smd.memberInfo.permissions.manageLedger = 1;
                    smd.memberInfo.permissions.manageExpenses = 2;
                    smd.memberInfo.permissions.approveExpenses = 2;
                    smd.memberInfo.permissions.manageBills = 1;
                    break;
                case 4: // manage expenses only
                    smd.memberInfo.permissions.viewAccounts = 2;
                    smd.memberInfo.permissions.manageLedger = 1;
                    smd.memberInfo.permissions.manageExpenses = 2;
                    smd.memberInfo.permissions.approveExpenses = 1;
                    smd.memberInfo.permissions.manageBills = 1;
                    break;
                case 5: // manage flat bills only
                    smd.memberInfo.permissions.viewAccounts = 2;
                    smd.memberInfo.permissions.manageLedger = 1;
                    smd.memberInfo.permissions.manageExpenses = 1;
                    smd.memberInfo.permissions.approveExpenses = 1;
                    smd.memberInfo.permissions.manageBills = 2;
                    break;
                case 6: // manage expenses and bills
                    smd.memberInfo.permissions.viewAccounts = 2;
                    smd.memberInfo.permissions.manageLedger = 1;
                    smd.memberInfo.permissions.manageExpenses = 2;
                    smd.memberInfo.permissions.approveExpenses = 2;
                    smd.memberInfo.permissions.manageBills = 2;
                    break;
            }

            if (oldVal1 != smd.memberInfo.permissions.viewAccounts
                    || oldVal2 != smd.memberInfo.permissions.manageLedger
                    || oldVal3 != smd.memberInfo.permissions.manageExpenses
                    || oldVal4 != smd.memberInfo.permissions.approveExpenses
                    || oldVal5 != smd.memberInfo.permissions.manageBills) {
                host.showProgress();
            }
        }

        /**
         * Same three-level mapping for the directory; its manage flag also decides the accent of
         * the intercom, chat, meetings and polls rows.
         */
        private void saveDirectoryPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int viewValue = smd.memberInfo.permissions.viewDirectory;
            int manageValue = smd.memberInfo.permissions.manageDirectory;

            switch (which) {
                case 0:
                    smd.memberInfo.permissions.viewDirectory = 1;
                    smd.memberInfo.permissions.manageDirectory = 1;
                    break;
                case 1:
                    smd.memberInfo.permissions.viewDirectory = 2;
                    smd.memberInfo.permissions.manageDirectory = 1;
                    break;
                case 2:
                    smd.memberInfo.permissions.viewDirectory = 2;
                    smd.memberInfo.permissions.manageDirectory = 2;
                    break;
            }

            if (viewValue != smd.memberInfo.permissions.viewDirectory || manageValue != smd.memberInfo.permissions.manageDirectory) {
                host.showProgress();
            }
        }

        /**
         * Same three-level mapping for notices, compared against the snapshot so that picking the
         * current level sends nothing.
         */
        private void saveNoticesPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int viewValue = smd.memberInfo.permissions.viewNotices;
            int manageValue = smd.memberInfo.permissions.manageNotices;

            switch (which) {
                case 0:
                    smd.memberInfo.permissions.viewNotices = 1;
                    smd.memberInfo.permissions.manageNotices = 1;
                    break;
                case 1:
                    smd.memberInfo.permissions.viewNotices = 2;
                    smd.memberInfo.permissions.manageNotices = 1;
                    break;
                case 2:
                    smd.memberInfo.permissions.viewNotices = 2;
                    smd.memberInfo.permissions.manageNotices = 2;
                    break;
            }

            if (viewValue != smd.memberInfo.permissions.viewNotices || manageValue != smd.memberInfo.permissions.manageNotices) {
                host.showProgress();
            }
        }

        /**
         * Same mapping for the help desk. Granting manage makes bindPermissionViews show the
         * ticket-category section for non-Resident members.
         */
        private void saveHelpDeskPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int viewValue = smd.memberInfo.permissions.viewHelpDesk;
            int manageValue = smd.memberInfo.permissions.manageHelpDesk;

            switch (which) {
                case 0:
                    smd.memberInfo.permissions.viewHelpDesk = 1;
                    smd.memberInfo.permissions.manageHelpDesk = 1;
                    break;
                case 1:
                    smd.memberInfo.permissions.viewHelpDesk = 2;
                    smd.memberInfo.permissions.manageHelpDesk = 1;
                    break;
                case 2:
                    smd.memberInfo.permissions.viewHelpDesk = 2;
                    smd.memberInfo.permissions.manageHelpDesk = 2;
                    break;
            }

            if (viewValue != smd.memberInfo.permissions.viewHelpDesk || manageValue != smd.memberInfo.permissions.manageHelpDesk) {
                host.showProgress();
            }
        }

        /**
         * Same three-level mapping for documents; an Admin member never reaches it because onClick
         * returns early.
         */
        private void saveDocumentsPermission(DialogInterface dialog, int which) {
            SocietyMemberDetail smd = host.getMemberDetail();
            int viewValue = smd.memberInfo.permissions.viewDocuments;
            int manageValue = smd.memberInfo.permissions.manageDocuments;

            switch (which) {
                case 0:
                    smd.memberInfo.permissions.viewDocuments = 1;
                    smd.memberInfo.permissions.manageDocuments = 1;
                    break;
                case 1:
                    smd.memberInfo.permissions.viewDocuments = 2;
                    smd.memberInfo.permissions.manageDocuments = 1;
                    break;
                case 2:
                    smd.memberInfo.permissions.viewDocuments = 2;
                    smd.memberInfo.permissions.manageDocuments = 2;
                    break;
            }

            if (viewValue != smd.memberInfo.permissions.viewDocuments || manageValue != smd.memberInfo.permissions.manageDocuments) {
                host.showProgress();
            }
        }

        /**
         * Code 18 comes from the activity after a successful patch; the rows are redrawn on the UI
         * thread, and only while the fragment is attached and has a host.
         */
        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            switch (code) {
                case 18:
                    if (getActivity() != null && host != null) {
                        getActivity().runOnUiThread(this::bindPermissionViews);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Binds every row and the session permissions, draws once, then sets the click listeners.
         * host.getMemberDetail() must already be non-null, so the summary has to be loaded before
         * this fragment opens.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_member_permissions, container, false);
            host = (SocietyMemberView) getActivity();
            // With no activity or context, the inflated layout is returned with no rows bound and
            // no listeners set.
            if (host == null || getContext() == null) return view;

            view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
            memberTypeView = view.findViewById(R.id.memberType);
            roleView = view.findViewById(R.id.role);
            categoryLabel = view.findViewById(R.id.label19);
            categoryFlow = view.findViewById(R.id.category);
            manageAccountsView = view.findViewById(R.id.manageAccounts);
            manageDirectoryView = view.findViewById(R.id.manageDirectory);
            manageNoticesView = view.findViewById(R.id.manageNotices);
            manageHelpDeskView = view.findViewById(R.id.manageHelpDesk);
            manageDocumentsView = view.findViewById(R.id.manageDocuments);
            manageFacilitiesView = view.findViewById(R.id.manageFacilities);
            manageVehiclesView = view.findViewById(R.id.manageVehicles);
            editSocietyView = view.findViewById(R.id.editSociety);
            manageStaffView = view.findViewById(R.id.manageStaff);
            manageSmsView = view.findViewById(R.id.manageSMS);
            manageFlatsView = view.findViewById(R.id.manageFlats);
            manageVisitorsView = view.findViewById(R.id.manageVisitors);
            viewChatView = view.findViewById(R.id.viewChat);
            viewMeetingsView = view.findViewById(R.id.viewMeetings);
            viewPollsView = view.findViewById(R.id.viewPolls);
            intercomView = view.findViewById(R.id.intercom);
            accentColor = ContextCompat.getColor(getContext(), R.color.colorAccent);

            permissions = SessionHelper.getPermissions(getContext(), host.getMemberDetail().memberInfo.societyId).permissions;

            bindPermissionViews();

            memberTypeView.setOnClickListener(this);
            roleView.setOnClickListener(this);
            manageAccountsView.setOnClickListener(this);
            manageDirectoryView.setOnClickListener(this);
            manageNoticesView.setOnClickListener(this);
            manageHelpDeskView.setOnClickListener(this);
            manageDocumentsView.setOnClickListener(this);
            manageFacilitiesView.setOnClickListener(this);
            manageVehiclesView.setOnClickListener(this);
            editSocietyView.setOnClickListener(this);

            manageStaffView.setOnClickListener(this);
            manageSmsView.setOnClickListener(this);
            manageFlatsView.setOnClickListener(this);
            manageVisitorsView.setOnClickListener(this);

            viewChatView.setOnClickListener(this);
            viewMeetingsView.setOnClickListener(this);
            viewPollsView.setOnClickListener(this);
            intercomView.setOnClickListener(this);

            // The android.R.id.button1 view inside this layout opens the ticket-category picker
            // handled at the end of onClick.
            view.findViewById(android.R.id.button1).setOnClickListener(this);
            return view;
        }

        /**
         * memberType is read once, before any branch, from the shared detail. Each branch returns
         * early for the member types whose rows bindPermissionViews draws in black.
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            SocietyMemberType memberType = host.getMemberDetail().memberInfo.memberType;
            // The member-type dialog is offered for every type, Admin included; saveMemberType
            // maps the chosen index.
            if (id == R.id.memberType) {
                AlertDialog.Builder ab = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                ab.setTitle(R.string.member_type);
                ab.setItems(R.array.society_member_type, this::saveMemberType);
                ab.show();
            } else if (id == R.id.role) {
                // Residents cannot have a role. For others, the entered text replaces role
                // directly and is patched at once, and cancelling changes nothing.
                if (host.getMemberDetail().memberInfo.memberType == SocietyMemberType.Resident) {
                    return;
                }
                DialogUtils.showOptionalTextInputDialog(getContext(), getString(R.string.user_role), "", 145,
                        host.getMemberDetail().memberInfo.role, new DialogUtils.TextInputListener() {
                            @Override
                            public void onTextEntered(String s) {
                                host.getMemberDetail().memberInfo.role = s;
                                host.showProgress();
                            }

                            @Override
                            public void onTextCancelled() {

                            }
                        });
            } else if (id == R.id.manageAccounts) {
                // Admin accounts rows cannot be changed. Residents get only two choices, handled
                // by saveViewAccountsPermission, and other types get the full seven-item list.
                if (memberType == SocietyMemberType.Admin) {
                    return;
                }
                AlertDialog.Builder ab = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                if (memberType == SocietyMemberType.Resident) {
                    String[] options = {
                            getString(R.string.not_allowed),
                            getString(R.string.view_accounts_only)
                    };
                    ab.setTitle(R.string.accounts);
                    ab.setItems(options, this::saveViewAccountsPermission);
                } else {
                    String[] options = {
                            getString(R.string.not_allowed),
                            getString(R.string.view_accounts_only),
                            getString(R.string.manage_everything),
                            getString(R.string.manage_approve_expenses_only),
                            getString(R.string.manage_expenses_only),
                            getString(R.string.manage_flat_bills_only),
                            getString(R.string.manage_expense_bill)
                    };
                    ab.setTitle(R.string.accounts);
                    ab.setItems(options, this::saveAccountsPermission);
                }
                ab.show();
            } else if (id == R.id.manageDirectory) {
                if (memberType == SocietyMemberType.Admin) {
                    return;
                }
                showThreeWayPicker(this::saveDirectoryPermission);
            } else if (id == R.id.manageNotices) {
                if (memberType == SocietyMemberType.Admin) {
                    return;
                }
                showThreeWayPicker(this::saveNoticesPermission);
            } else if (id == R.id.manageHelpDesk) {
                if (memberType == SocietyMemberType.Admin) {
                    return;
                }
                showThreeWayPicker(this::saveHelpDeskPermission);
            } else if (id == R.id.manageDocuments) {
                if (memberType == SocietyMemberType.Admin) {
                    return;
                }
                showThreeWayPicker(this::saveDocumentsPermission);
            } else if (id == R.id.manageFacilities) {
                if (memberType == SocietyMemberType.Admin) {
                    return;
                }
                showThreeWayPicker(this::saveFacilitiesPermission);
            } else if (id == R.id.manageVehicles) {
                if (memberType == SocietyMemberType.Resident || memberType == SocietyMemberType.Admin) {
                    return;
                }
                showThreeWayPicker(this::saveVehiclesPermission);
            } else if (id == R.id.editSociety) {
                if (memberType == SocietyMemberType.Resident || memberType == SocietyMemberType.Admin) {
                    return;
                }
                showTwoWayPicker(this::saveEditSocietyPermission);
            } else if (id == R.id.manageStaff) {
                if (memberType == SocietyMemberType.Resident || memberType == SocietyMemberType.Admin) {
                    return;
                }
                showTwoWayPicker(this::saveManageStaffPermission);
            } else if (id == R.id.manageSMS) {
                if (memberType == SocietyMemberType.Resident || memberType == SocietyMemberType.Admin) {
                    return;
                }
                showTwoWayPicker(this::saveManageSmsPermission);
            } else if (id == R.id.manageFlats) {
                if (memberType == SocietyMemberType.Resident || memberType == SocietyMemberType.Admin) {
                    return;
                }
                showTwoWayPicker(this::saveManageFlatsPermission);
            } else if (id == R.id.manageVisitors) {
                if (memberType == SocietyMemberType.Resident || memberType == SocietyMemberType.Admin) {
                    return;
                }
                showTwoWayPicker(this::saveManageVisitorsPermission);
            } else if (id == R.id.viewChat) {
                if (memberType == SocietyMemberType.Admin) {
                    return;
                }
                showTwoWayPicker(this::saveViewChatPermission);
            } else if (id == R.id.viewMeetings) {
                if (memberType == SocietyMemberType.Admin) {
                    return;
                }
                showTwoWayPicker(this::saveViewMeetingsPermission);
            } else if (id == R.id.viewPolls) {
                if (memberType == SocietyMemberType.Admin) {
                    return;
                }
                showTwoWayPicker(this::saveViewPollsPermission);
            } else if (id == R.id.intercom) {
                String[] options = {
                        getString(R.string.not_allowed),
                        getString(R.string.allowed),
                        getString(R.string.incoming_only),
                        getString(R.string.outgoing_only)
                };
                // Admins get only two choices, and saveIntercomPermission reads the index in this
                // shorter order; both arrays must stay in step with that method.
                if (memberType == SocietyMemberType.Admin) {
                    options = new String[]{
                            getString(R.string.allowed),
                            getString(R.string.outgoing_only)
                    };
                }
                AlertDialog.Builder ab = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                ab.setItems(options, this::saveIntercomPermission);
                ab.show();
            } else if (id == android.R.id.button1) {
                // Picker results come back through the listener below, which updates the shared
                // member and redraws the chips.
                TicketCategoryPickerFragment picker = TicketCategoryPickerFragment.newInstance(host.getMemberDetail().memberInfo.societyId, true, true);
                picker.setListener(new TicketCategoryPickerFragment.CategorySelectListener() {
                    @Override
                    public void onCategorySelected(TicketCategory category) {
                        SocietyMember smd = host.getMemberDetail().memberInfo;
                        // A positive id adds that category and switches the member to mode 2. A
                        // category already listed, matched by id, is ignored and no patch is sent.
                        if (category.id > 0) {
                            if (smd.categories == null) {
                                smd.categories = new ArrayList<>();
                            }
                            smd.ticketCategory = 2;
                            boolean exists = false;
                            for (TicketCategory c : smd.categories) {
                                if (c.id == category.id) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                smd.categories.add(category);
                                host.showProgress();
                                renderTicketCategories();
                            }
                        } else {
                            // An id of zero or below selects all categories. If specific
                            // categories are set, a confirmation comes first. The list itself is
                            // kept; only the mode becomes 1.
                            if (smd.ticketCategory == 2 && smd.categories != null && !smd.categories.isEmpty()) {
                                DialogUtils.showMessageDialog(getContext(), getString(R.string.are_you_sure), "", true, () -> setAllCategories(smd));
                            } else {
                                smd.ticketCategory = 1;
                                host.showProgress();
                                renderTicketCategories();
                            }
                        }
                    }

                    private void setAllCategories(SocietyMember smd) {
                        smd.ticketCategory = 1;
                        host.showProgress();
                        renderTicketCategories();
                    }
                });
                // Shown through the activity's fragment manager under the tag editCategory, not
                // inside fragmentHost.
                picker.show(getActivity().getSupportFragmentManager(), "editCategory");
            }
        }
    }

    /**
     * Lists the flats the member belongs to and lets the viewer open, add or remove them. The add
     * button goes to the activity's flat picker, and both the add and remove paths end in a code
     * 71 broadcast that reloads this list.
     */
    public static class ApartmentsFragment extends BaseFragment implements ApartmentMemberFlatAdapter.OnFlatClickListener {
        private long societyId;
        private long userId;
        private ApartmentMemberFlatAdapter apartmentAdapter;
        private SocietyMemberView host;

        /**
         * Replaces the adapter's items with the server's list on success. Errors go to
         * host.showMessage and leave the current list as it is.
         */
        private void loadApartments() {
            Call<List<UserApartment>> c = getClientHolder().retrofit.create(ApartmentService.class).getUserApartmentsV2(societyId, userId);
            new ApiCallback<List<UserApartment>>(c, getClientHolder(), host.getRequestTracker()) {
                @Override
                public void onError(int code, String message) {
                    host.showMessage(message);
                }

                @Override
                public void onSuccess(List<UserApartment> data) {
                    apartmentAdapter.setSourceItems(data);
                    apartmentAdapter.notifyDataSetChanged();
                }
            };
        }

        private void onCloseClick(View v) {
            host.refresh();
        }

        /**
         * The host shows FlatPickerFragment. Its selection returns through onSelectionDone on the
         * activity, not through this fragment.
         */
        private void onAddClick(View v) {
            host.showFlatPicker();
        }

        /**
         * Opens the flat screen for the tapped row, passing that apartment's own id and society
         * id.
         */
        private void onApartmentItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final UserApartment a = apartmentAdapter.getItem(position);
            Intent intent = new Intent(getContext(), ViewFlatActivity.class);
            intent.putExtra("apartmentId", a.apartment.id);
            intent.putExtra("societyId", a.apartment.societyId);
            startActivity(intent);
        }

        static ApartmentsFragment newInstance(long societyId, long userId) {
            final ApartmentsFragment f = new ApartmentsFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            args.putLong("userId", userId);
            f.setArguments(args);
            return f;
        }

        /**
         * Code 71 is sent after a flat is added or removed; the reload runs only while attached to
         * a host.
         */
        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            switch (code) {
                case 71:
                    if (getActivity() != null && host != null) {
                        getActivity().runOnUiThread(this::loadApartments);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Reads the ids that newInstance put into the arguments; the fragment has to be created
         * through newInstance.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            societyId = args.getLong("societyId");
            userId = args.getLong("userId");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_member_apartments, container, false);
            host = (SocietyMemberView) getActivity();
            // With no activity or context, the bare layout is returned and no request is made.
            if (host == null || getContext() == null) return view;

            view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
            FloatingActionButton fabAdd = view.findViewById(R.id.fabAdd);
            fabAdd.setOnClickListener(this::onAddClick);
            apartmentAdapter = new ApartmentMemberFlatAdapter(getActivity(), this);
            ListView listView = view.findViewById(android.R.id.list);
            listView.setEmptyView(view.findViewById(android.R.id.empty));
            listView.setAdapter(apartmentAdapter);
            listView.setOnItemClickListener(this::onApartmentItemClick);

            // The first load is started here once the adapter exists, because onSuccess writes
            // into apartmentAdapter.
            loadApartments();
            return view;
        }

        /**
         * Adapter callback for a row's action. After confirmation, ApiTask is given the path for
         * this user under the apartment; on success code 71 makes this list and the activity
         * summary reload.
         */
        @Override
        public void onFlatClick(UserApartment apartment) {
            DialogUtils.showMessageDialog(getContext(), getString(R.string.are_you_sure), "Remove from " + apartment.apartment.shortName, true, new DialogUtils.MessageListener() {
                @Override
                public void onAcknowledged() {
                    String action = "rest/apartments/" + apartment.apartment.id + "/members/" + userId;
                    new ApiTask(action, getClientHolder(), host.getRequestTracker()) {
                        @Override
                        protected void onError(int errorCode, String message) {
                            host.showMessage(message);
                        }

                        @Override
                        protected void onSuccess() {
                            Intent broadcast = new Intent("action");
                            broadcast.putExtra("code", 71);
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcast);
                        }
                    };
                }
            });
        }
    }

    /**
     * Lists the member's vehicles. It can open a vehicle for editing, add one when the session
     * allows vehicle management, and remove one after confirmation. A successful removal sends
     * code 58, which reloads both this list and the activity's summary.
     */
    public static class VehiclesFragment extends BaseFragment implements VehicleListAdapter.OnVehicleClickListener {
        private long societyId;
        private long userId;
        private VehicleListAdapter vehicleAdapter;
        private SocietyMemberView host;

        /**
         * Replaces the adapter's items on success; failures are shown through the host and the
         * list stays as it was.
         */
        private void loadVehicles() {
            Call<List<SocietyVehicleDetail>> c = getClientHolder().retrofit.create(VehicleService.class).getMemberVehicles(societyId, userId);
            new ApiCallback<List<SocietyVehicleDetail>>(c, getClientHolder(), host.getRequestTracker()) {
                @Override
                public void onError(int code, String message) {
                    host.showMessage(message);
                }

                @Override
                public void onSuccess(List<SocietyVehicleDetail> data) {
                    vehicleAdapter.setItems(data);
                    vehicleAdapter.notifyDataSetChanged();
                }
            };
        }

        /**
         * The path uses the vehicle entry's own society id and entry id. Success broadcasts code
         * 58 with the member id, which triggers loadVehicles here and loadMemberSummary in the
         * activity.
         */
        private void deleteVehicle(SocietyVehicleDetail sv) {
            String action = "rest/societies/" + sv.societyEntry.societyId + "/vehicles/" + sv.societyEntry.id;
            new ApiTask(action, getClientHolder(), host.getRequestTracker()) {
                @Override
                protected void onError(int errorCode, String message) {
                    host.showMessage(message);
                }

                @Override
                protected void onSuccess() {
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 58);
                    intent.putExtra("memberId", userId);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            };
        }

        private void onCloseClick(View v) {
            host.refresh();
        }

        /**
         * Opens the vehicle screen for a new entry, passing only the society id and the member's
         * userInfo.
         */
        private void onAddVehicleClick(View v) {
            Intent intent = new Intent(getContext(), SocietyVehicleActivity.class);
            intent.putExtra("societyId", societyId);
            SocietyMemberDetail member = host.getMemberDetail();
            intent.putExtra("member", member.userInfo);
            startActivity(intent);
        }

        /**
         * Opens the same screen for the tapped vehicle, adding its entry id and the full detail
         * object to the extras.
         */
        private void onVehicleItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            final SocietyVehicleDetail sv = vehicleAdapter.getItem(position);
            Intent intent = new Intent(getContext(), SocietyVehicleActivity.class);
            intent.putExtra("societyId", societyId);
            intent.putExtra("vehicleEntryId", sv.societyEntry.id);
            intent.putExtra("details", sv);
            SocietyMemberDetail member = host.getMemberDetail();
            intent.putExtra("member", member.userInfo);
            startActivity(intent);
        }

        static VehiclesFragment newInstance(long societyId, long userId) {
            final VehiclesFragment f = new VehiclesFragment();
            Bundle args = new Bundle();
            args.putLong("societyId", societyId);
            args.putLong("userId", userId);
            f.setArguments(args);
            return f;
        }

        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            switch (code) {
                case 58:
                    if (getActivity() != null && host != null) {
                        getActivity().runOnUiThread(this::loadVehicles);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Like ApartmentsFragment, it needs the arguments set by newInstance.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            societyId = args.getLong("societyId");
            userId = args.getLong("userId");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_member_vehicles, container, false);
            host = (SocietyMemberView) getActivity();
            if (host == null || getContext() == null) return view;

            view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
            FloatingActionButton fabAdd = view.findViewById(R.id.fabAdd);
            // The add button is wired only when the session permissions for this society allow
            // managing vehicles; otherwise it is hidden.
            if (SessionHelper.getPermissions(getContext(), societyId).permissions.canManageVehicles()) {
                fabAdd.setOnClickListener(this::onAddVehicleClick);
            } else {
                fabAdd.setVisibility(View.GONE);
            }

            vehicleAdapter = new VehicleListAdapter(getActivity(), this);
            ListView listView = view.findViewById(android.R.id.list);
            listView.setEmptyView(view.findViewById(android.R.id.empty));
            listView.setAdapter(vehicleAdapter);
            listView.setOnItemClickListener(this::onVehicleItemClick);
            loadVehicles();
            return view;
        }

        /**
         * Adapter callback for a row's action; confirmation leads to deleteVehicle for that
         * vehicle.
         */
        @Override
        public void onVehicleClicked(SocietyVehicleDetail vehicle) {
            DialogUtils.showMessageDialog(getContext(), getString(R.string.are_you_sure), "Remove vehicle " + vehicle.vehicle.registrationNumber, true, () -> deleteVehicle(vehicle));
        }
    }

    /**
     * Edits which alert types the member is excluded from, with a yes or no choice per row. Each
     * choice writes an exclusion flag into the member's permissions and patches through
     * host.showProgress only when it changed. Resident members see N/A rows that cannot be
     * clicked.
     */
    public static class NotificationsFragment extends BaseFragment implements View.OnClickListener {
        private SocietyMemberView host;
        private TextView paymentVerifyView;
        private TextView memberApprovalView;
        private TextView docApprovalView;
        private TextView helpDeskView;
        private TextView visitorAlertView;
        private TextView onlinePaymentMailView;

        // Exclusion bytes: 1 = notify, 2 = excluded
        private void savePaymentVerifySetting(DialogInterface dialog, int which) {
            // Yes is index 0 and stores 1, so the member is notified; no stores 2, and
            // refreshLabels shows it as no.
            SocietyPermissions sp = host.getMemberDetail().memberInfo.permissions;
            byte v = sp.excludePaymentVerify;
            sp.excludePaymentVerify = (byte) (which == 0 ? 1 : 2);
            if (v != sp.excludePaymentVerify) {
                host.showProgress();
            }
        }

        /**
         * Same yes/no mapping for member approval alerts.
         */
        private void saveMemberApprovalSetting(DialogInterface dialog, int which) {
            SocietyPermissions sp = host.getMemberDetail().memberInfo.permissions;
            byte v = sp.excludeMemberApproval;
            sp.excludeMemberApproval = (byte) (which == 0 ? 1 : 2);
            if (v != sp.excludeMemberApproval) {
                host.showProgress();
            }
        }

        /**
         * Same yes/no mapping for document approval alerts.
         */
        private void saveDocApprovalSetting(DialogInterface dialog, int which) {
            SocietyPermissions sp = host.getMemberDetail().memberInfo.permissions;
            byte v = sp.excludeDocApproval;
            sp.excludeDocApproval = (byte) (which == 0 ? 1 : 2);
            if (v != sp.excludeDocApproval) {
                host.showProgress();
            }
        }

        /**
         * Same yes/no mapping for help desk alerts.
         */
        private void saveHelpDeskSetting(DialogInterface dialog, int which) {
            SocietyPermissions sp = host.getMemberDetail().memberInfo.permissions;
            byte v = sp.excludeHelpDesk;
            sp.excludeHelpDesk = (byte) (which == 0 ? 1 : 2);
            if (v != sp.excludeHelpDesk) {
                host.showProgress();
            }
        }

        /**
         * Same yes/no mapping for visitor alerts.
         */
        private void saveVisitorAlertSetting(DialogInterface dialog, int which) {
            SocietyPermissions sp = host.getMemberDetail().memberInfo.permissions;
            byte v = sp.excludeVisitorAlert;
            sp.excludeVisitorAlert = (byte) (which == 0 ? 1 : 2);
            if (v != sp.excludeVisitorAlert) {
                host.showProgress();
            }
        }

        /**
         * This flag is a boolean rather than a byte: any index other than 0 (yes) sets it true,
         * meaning excluded.
         */
        private void saveOnlinePaymentMailSetting(DialogInterface dialog, int which) {
            SocietyPermissions sp = host.getMemberDetail().memberInfo.permissions;
            boolean v = sp.excludeOnlinePaymentMail;
            sp.excludeOnlinePaymentMail = which != 0;
            if (v != sp.excludeOnlinePaymentMail) {
                host.showProgress();
            }
        }

        private void onCloseClick(View v) {
            host.refresh();
        }

        /**
         * A byte equal to 2, or a true boolean, shows no; every other value, including 0, shows
         * yes.
         */
        private void refreshLabels() {
            SocietyPermissions sp = host.getMemberDetail().memberInfo.permissions;
            paymentVerifyView.setText(sp.excludePaymentVerify == 2 ? R.string.nbm_no : R.string.nbm_yes);
            memberApprovalView.setText(sp.excludeMemberApproval == 2 ? R.string.nbm_no : R.string.nbm_yes);
            docApprovalView.setText(sp.excludeDocApproval == 2 ? R.string.nbm_no : R.string.nbm_yes);
            helpDeskView.setText(sp.excludeHelpDesk == 2 ? R.string.nbm_no : R.string.nbm_yes);
            visitorAlertView.setText(sp.excludeVisitorAlert == 2 ? R.string.nbm_no : R.string.nbm_yes);
            onlinePaymentMailView.setText(sp.excludeOnlinePaymentMail ? R.string.nbm_no : R.string.nbm_yes);
        }

        static NotificationsFragment newInstance() {
            final NotificationsFragment f = new NotificationsFragment();
            Bundle args = new Bundle();
            f.setArguments(args);
            return f;
        }

        /**
         * The items are yes then no, matching the index 0 test in every save method above.
         */
        private void showYesNoDialog(DialogInterface.OnClickListener listener) {
            final String[] options = {getString(R.string.nbm_yes), getString(R.string.nbm_no)};
            AlertDialog.Builder ab = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
            ab.setItems(options, listener);
            ab.show();
        }

        /**
         * Redraws the labels after each successful patch the activity reports with code 18.
         */
        @Override
        protected void onBroadcastReceived(Intent intent, int code) {
            switch (code) {
                case 18:
                    if (getActivity() != null && host != null) {
                        getActivity().runOnUiThread(this::refreshLabels);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_member_notifications, container, false);
            host = (SocietyMemberView) getActivity();
            if (host == null || getContext() == null) return view;

            view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
            paymentVerifyView = view.findViewById(R.id.label1);
            memberApprovalView = view.findViewById(R.id.label2);
            docApprovalView = view.findViewById(R.id.label9);
            helpDeskView = view.findViewById(R.id.label10);
            visitorAlertView = view.findViewById(R.id.label11);
            onlinePaymentMailView = view.findViewById(R.id.label12);

            // Residents get black N/A labels and no click listeners, so none of the dialogs can
            // open for them.
            if (host.getMemberDetail().memberInfo.memberType == SocietyMemberType.Resident) {
                final int black = Color.BLACK;
                paymentVerifyView.setTextColor(black);
                memberApprovalView.setTextColor(black);
                docApprovalView.setTextColor(black);
                helpDeskView.setTextColor(black);
                visitorAlertView.setTextColor(black);
                onlinePaymentMailView.setTextColor(black);

                paymentVerifyView.setText(R.string.n_a);
                memberApprovalView.setText(R.string.n_a);
                docApprovalView.setText(R.string.n_a);
                helpDeskView.setText(R.string.n_a);
                visitorAlertView.setText(R.string.n_a);
                onlinePaymentMailView.setText(R.string.n_a);
            } else {
                paymentVerifyView.setOnClickListener(this);
                memberApprovalView.setOnClickListener(this);
                docApprovalView.setOnClickListener(this);
                helpDeskView.setOnClickListener(this);
                visitorAlertView.setOnClickListener(this);
                onlinePaymentMailView.setOnClickListener(this);

                refreshLabels();
            }

            return view;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.label1) {
                showYesNoDialog(this::savePaymentVerifySetting);
            } else if (id == R.id.label2) {
                showYesNoDialog(this::saveMemberApprovalSetting);
            } else if (id == R.id.label9) {
                showYesNoDialog(this::saveDocApprovalSetting);
            } else if (id == R.id.label10) {
                showYesNoDialog(this::saveHelpDeskSetting);
            } else if (id == R.id.label11) {
                showYesNoDialog(this::saveVisitorAlertSetting);
            } else if (id == R.id.label12) {
                showYesNoDialog(this::saveOnlinePaymentMailSetting);
            }
        }
    }

    /**
     * Codes 58 and 71 follow vehicle and flat changes, which alter the counts in the summary, so
     * the whole summary is fetched again.
     */
    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        switch (code) {
            case 58:
            case 71:
                loadMemberSummary();
                break;
            default:
                break;
        }
    }

    /**
     * The result goes through showMemberSummary, which replaces memberSummary; failures only show
     * the message.
     */
    private void loadMemberSummary() {
        Call<SocietyMemberSummary> c = initState().retrofit.create(StaffApi.class).getMemberSummary(societyId, userId);
        new ApiCallback<SocietyMemberSummary>(c, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorToaster.showError(message);
            }

            @Override
            public void onSuccess(SocietyMemberSummary data) {
                showMemberSummary(data);
            }
        };
    }

    /**
     * Stores the summary and fills the header. Every later click and fragment reads this object,
     * so it has to be set before any of them runs.
     */
    private void showMemberSummary(SocietyMemberSummary memberSummary) {
        this.memberSummary = memberSummary;
        // The photo URL comes from the session's base URL and userId. The request signature uses
        // the user's modifiedOn millis, so a changed timestamp gives a new cache key.
        RequestManagers.forFragmentActivity(this).load(ApiSession.getInstance().getBaseUrl() + "/rest/users/" + userId + "/photo/thumbnail")
                .signature(new LongCacheKey(this.memberSummary.member.userInfo.modifiedOn.getTime()))
                .into(photoView);
        nameView.setText(this.memberSummary.member.userInfo.name);
        detailsView.setText(DialogUtils.memberRoleLabel(this, memberSummary.member.memberInfo));
        // A positive ticket count shows the formatted count; zero or less shows no tickets.
        if (this.memberSummary.ticketCount > 0) {
            ticketsView.setText((getString(R.string.n_tickets, this.memberSummary.ticketCount)));
        } else {
            ticketsView.setText(R.string.no_tickets);
        }

        // One vehicle shows its registration number. Three vehicles show the first number, a line
        // break and the vehicle_count string for 3 in parentheses.
        if (this.memberSummary.vehicles > 0) {
            if (this.memberSummary.vehicles == 1) {
                vehicleView.setText(this.memberSummary.firstVehicle.registrationNumber);
            } else {
                vehicleView.setText(this.memberSummary.firstVehicle.registrationNumber + "\n(" + getString(R.string.vehicle_count, this.memberSummary.vehicles) + ")");
            }
        } else {
            vehicleView.setText(R.string.no_vehicle);
        }

        // Example: flatCount 3 shows the first flat's short name, then n_more formatted with 2,
        // the flats beyond the first.
        if (this.memberSummary.flatCount > 0) {
            if (this.memberSummary.flatCount == 1) {
                flatView.setText(this.memberSummary.firstFlat.shortName);
            } else {
                flatView.setText(this.memberSummary.firstFlat.shortName + "\n" + getString(R.string.n_more, this.memberSummary.flatCount - 1));
            }
        } else {
            flatView.setText(R.string.no_apartment);
        }

        // Only a positive, non-null dues amount is formatted with the default-locale NumberFormat;
        // zero, negative or null shows the billing details text.
        if (this.memberSummary.dues != null && this.memberSummary.dues.compareTo(BigDecimal.ZERO) > 0) {
            duesView.setText(getString(R.string.flat_dues, NumberFormat.getInstance().format(this.memberSummary.dues.doubleValue())));
        } else {
            duesView.setText(R.string.billing_details);
        }
        defaulterLabel.setVisibility(this.memberSummary.defaulter ? View.VISIBLE : View.GONE);
        unregisteredIcon.setVisibility(this.memberSummary.member.userInfo.registered ? View.GONE : View.VISIBLE);
    }

    /**
     * Handles the header rows. The branches that read memberSummary assume loadMemberSummary has
     * already succeeded.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == android.R.id.icon1) {
            // The unregistered icon is visible only for members who are not registered. Confirming
            // sends a reminder request and shows a toast on success.
            DialogUtils.showMessageDialog(this, "Not Joined", "User has not yet registered on our platform.\n\nDo you want to send a reminder?", true, new DialogUtils.MessageListener() {
                @Override
                public void onAcknowledged() {
                    Call<ResourceState> c = initState().retrofit.create(StaffApi.class).sendMemberReminder(societyId, userId, new ShallowReference());
                    new ApiCallback<ResourceState>(c, initState(), ViewSocietyMemberActivity.this) {
                        @Override
                        public void onError(int code, String message) {
                            errorToaster.showError(message);
                        }

                        @Override
                        public void onSuccess(ResourceState data) {
                            Toast.makeText(ViewSocietyMemberActivity.this, "Reminder Sent", Toast.LENGTH_SHORT).show();
                        }
                    };
                }
            });
        } else if (id == R.id.bills) {
            // Bills open only when the session permissions for this society allow viewing
            // accounts, and the member's name goes into the screen title.
            if (SessionHelper.getPermissions(this, societyId).permissions.canViewAccounts()) {
                Intent intent = new Intent(this, MyBillsActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("societyId", societyId);
                intent.putExtra("customTitle", getString(R.string.user_bills_title, memberSummary.member.userInfo.name));
                startActivity(intent);
            } else {
                Toast.makeText(this, "You don't have permissions to view accounts", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.permissions || id == android.R.id.text2) {
            // Each detail fragment is shown the same way: make the host visible, replace its
            // content and record the fragment in currentFragment for refresh and back handling.
            fragmentHost.setVisibility(View.VISIBLE);
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            currentFragment = PermissionsFragment.newInstance();
            ft.replace(R.id.fragmentHost, currentFragment).commit();
        } else if (id == R.id.notifications) {
            fragmentHost.setVisibility(View.VISIBLE);
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            currentFragment = NotificationsFragment.newInstance();
            ft.replace(R.id.fragmentHost, currentFragment).commit();
        } else if (id == R.id.members) {
            fragmentHost.setVisibility(View.VISIBLE);
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            currentFragment = ApartmentsFragment.newInstance(societyId, userId);
            ft.replace(R.id.fragmentHost, currentFragment).commit();
        } else if (id == R.id.vehicles) {
            fragmentHost.setVisibility(View.VISIBLE);
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            currentFragment = VehiclesFragment.newInstance(societyId, userId);
            ft.replace(R.id.fragmentHost, currentFragment).commit();
        } else if (id == R.id.viewHelpDesk) {
            Intent intent = new Intent(this, HelpDeskActivity.class);
            intent.putExtra("societyId", societyId);
            intent.putExtra("userId", userId);
            intent.putExtra("userName", memberSummary.member.userInfo.name);
            startActivity(intent);
        } else if (id == R.id.callContact) {
            // Without a first flat the call goes out with apartment id 0 and an empty name. The
            // admin flag comes from the session's own member type, not from the viewed member.
            long primaryApartmentId = 0;
            String primaryApartmentName = "";
            if (memberSummary.firstFlat != null) {
                primaryApartmentId = memberSummary.firstFlat.id;
                primaryApartmentName = memberSummary.firstFlat.flatNo;
            }
            ContactActions.callUser(this, SessionHelper.getPermissions(this, societyId).permissions.memberType == SocietyMemberType.Admin,
                    societyId, memberSummary.member.userInfo, primaryApartmentId, primaryApartmentName);
        } else if (id == R.id.email) {
            // A null or empty email stops here with a toast rather than opening the mail action.
            if (memberSummary.member.userInfo.email == null || memberSummary.member.userInfo.email.isEmpty()) {
                Toast.makeText(this, getString(R.string.no_user_email_id), Toast.LENGTH_SHORT).show();
                return;
            }
            ContactActions.sendEmail(this, memberSummary.member.userInfo.email);
        } else if (id == R.id.chat) {
            // One flat opens its chat group directly. Several flats open a picker first, and its
            // errors are ignored. No flat shows a toast.
            if (memberSummary.flatCount > 0) {
                if (memberSummary.flatCount == 1) {
                    new ApartmentActions(this, errorToaster, this).openChatGroup(memberSummary.firstFlat);
                } else {
                    ApartmentPickerFragment picker = ApartmentPickerFragment.newInstance(societyId, userId, false, false);
                    picker.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
                        @Override
                        public void onApartmentSelected(Apartment a) {
                            new ApartmentActions(ViewSocietyMemberActivity.this, errorToaster, ViewSocietyMemberActivity.this).openChatGroup(a);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            // do nothing
                        }
                    });
                    picker.show(getSupportFragmentManager(), "apartmentPicker");
                }
            } else {
                Toast.makeText(this, getString(R.string.no_member_flat), Toast.LENGTH_SHORT).show();
            }
        } else if (id == android.R.id.text1 || id == R.id.image1) {
            // Tapping the name or the image opens the basic-details editor, prefilled from the
            // summary; OK goes to saveBasicDetails and Cancel just dismisses.
            androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                    .setTitle(getString(R.string.basic_details));
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_member_basic, null);
            ab.setView(view);
            EditText name = view.findViewById(android.R.id.text1);
            EditText emailId = view.findViewById(android.R.id.text2);
            MobileNumberControl mobileNo = view.findViewById(R.id.mobileNo);

            name.setText(memberSummary.member.userInfo.name);
            emailId.setText(memberSummary.member.userInfo.email);
            mobileNo.setCountryAndNumber(memberSummary.member.userInfo.dialCode, memberSummary.member.userInfo.mobile);
            ab.setPositiveButton(android.R.string.ok, (d, w) -> saveBasicDetails(name, emailId, mobileNo, d, w))
                    .setNegativeButton(android.R.string.cancel, ViewSocietyMemberActivity::dismissDialog).show();
        }
    }

    /**
     * Binds the views, reads the ids and starts the summary request before setting click
     * listeners. The listeners can fire before the response arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_society_member);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        userId = intent.getLongExtra("userId", 0);

        photoView = findViewById(android.R.id.icon);
        nameView = findViewById(android.R.id.text1);
        detailsView = findViewById(android.R.id.text2);
        flatView = findViewById(R.id.flat);
        duesView = findViewById(R.id.dues);
        ticketsView = findViewById(R.id.tickets);
        vehicleView = findViewById(R.id.vehicle);
        defaulterLabel = findViewById(R.id.label2);
        unregisteredIcon = findViewById(android.R.id.icon1);
        fragmentHost = findViewById(R.id.fragmentHost);
        // The android.R.id.button1 view in this layout is the picker container, not a button.
        progressHost = findViewById(android.R.id.button1);

        errorToaster = new ErrorHandler(this);

        loadMemberSummary();

        unregisteredIcon.setOnClickListener(this);
        findViewById(R.id.bills).setOnClickListener(this);
        findViewById(R.id.permissions).setOnClickListener(this);
        findViewById(R.id.notifications).setOnClickListener(this);
        detailsView.setOnClickListener(this);
        findViewById(R.id.members).setOnClickListener(this);
        findViewById(R.id.vehicles).setOnClickListener(this);
        findViewById(R.id.viewHelpDesk).setOnClickListener(this);
        findViewById(R.id.callContact).setOnClickListener(this);
        findViewById(R.id.email).setOnClickListener(this);
        findViewById(R.id.chat).setOnClickListener(this);
        nameView.setOnClickListener(this);
        findViewById(R.id.image1).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_society_member, menu);
        return true;
    }

    /**
     * Delete confirms and then calls removeMember. Edit resets the password only for members with
     * neither an email nor a mobile number.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            DialogUtils.showMessageDialog(this, getString(R.string.remove_member), getString(R.string.are_you_sure), true, this::removeMember);
            return true;
        } else if (id == R.id.action_edit) {
            // An email that is present and not empty blocks the reset with an explanation; the
            // mobile check below works the same way.
            String email = memberSummary.member.userInfo.email;
            if (email != null && !email.isEmpty()) {
                errorToaster.showError("Member has email id assigned. Please ask member to reset password using email. You can reset password of members with a valid login id, who does not have email and mobile assigned.");
                return true;
            }
            String mob = memberSummary.member.userInfo.mobile;
            if (mob != null && !mob.isEmpty()) {
                errorToaster.showError("Member has mobile number assigned. Please ask member to reset password using mobile. You can reset password of members with a valid login id, who does not have email and mobile assigned.");
                return true;
            }
            DialogUtils.showTextInputDialog(this, "Reset Password", "Enter new password", 144, new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String s) {
                    // The password is trimmed, and an empty result is rejected before any request.
                    // The request uses the society id from memberInfo and the user id from
                    // userInfo.
                    String password = s.trim();
                    if (password.isEmpty()) {
                        errorToaster.showError("Password cannot be empty.");
                        return;
                    }
                    Call<ResourceState> c = initState().retrofit.create(StaffApi.class).resetMemberPassword(memberSummary.member.memberInfo.societyId, memberSummary.member.userInfo.id, password);
                    new ApiCallback<ResourceState>(c, initState(), ViewSocietyMemberActivity.this) {
                        @Override
                        public void onError(int code, String message) {
                            errorToaster.showError(message);
                        }

                        @Override
                        public void onSuccess(ResourceState data) {
                            Toast.makeText(ViewSocietyMemberActivity.this, "Password changed", Toast.LENGTH_SHORT).show();
                        }
                    };
                }

                @Override
                public void onTextCancelled() {

                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a blocking progress dialog, asks the member table to delete the member, and dismisses
     * the dialog on both outcomes. On success it broadcasts code 18 and closes the activity.
     */
    private void removeMember() {
        final Dialog d = FilePicker.showProgressDialog(this, getString(R.string.please_wait));
        MemberRepository repository = getSocietyDataLoader().getMemberTable();
        repository.deleteMember(initState(), memberSummary.member.memberInfo.societyId, memberSummary.member.memberInfo.userId, new TaskCallback<Void>() {
            @Override
            public void onWarn(int errorCode, String message) {
                d.dismiss();
                // No error is shown once the activity is finishing.
                if (!isFinishing()) errorToaster.showError(message);
            }

            @Override
            public void onSuccess(Void r) {
                d.dismiss();
                Intent broadcast = new Intent("action");
                broadcast.putExtra("code", 18);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
                finish();
            }
        });
    }

    /**
     * Despite its name, this is the save path for every edit. It sends the whole shared member
     * through the member table's patchMember, calling showCurrentProgress before the request and
     * dismiss in both callbacks.
     */
    @Override
    public void showProgress() {
        showCurrentProgress();
        getSocietyDataLoader().getMemberTable().patchMember(initState(), memberSummary.member, new TaskCallback<SocietyMemberDetail>() {
            @Override
            public void onWarn(int code, String message) {
                dismiss();
                // Two server codes get fixed messages about a mobile number or email already in
                // use; every other code shows the server's message.
                if (code == 50003) {
                    errorToaster.showError("Given mobile number is already taken by another user");
                } else if (code == 50002) {
                    errorToaster.showError("Given email is already taken by another user");
                } else {
                    errorToaster.showError(message);
                }
            }

            @Override
            public void onSuccess(SocietyMemberDetail data) {
                // The server's reply replaces the shared member object. From this point
                // getMemberDetail returns the new instance, so fragments that re-read it see the
                // saved values.
                memberSummary.member = data;
                showMemberSummary(memberSummary);

                // Code 18 with the member id makes the open permissions or notifications fragment
                // redraw its rows.
                Intent intent = new Intent("action");
                intent.putExtra("code", 18);
                intent.putExtra("memberId", data.userInfo.id);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                dismiss();
            }
        });
    }

    /**
     * Puts FlatPickerFragment into the progressHost container. The values passed to newInstance
     * are fixed, and the result comes back through onSelectionDone.
     */
    @Override
    public void showFlatPicker() {
        progressHost.setVisibility(View.VISIBLE);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        pickerFragment = FlatPickerFragment.newInstance(societyId, false, 0);
        ft.replace(android.R.id.button1, pickerFragment).commit();
    }

    /**
     * Returns the shared object itself, so changes that callers make to it are what showProgress
     * sends. It is null-unsafe until the summary loads.
     */
    @Override
    public SocietyMemberDetail getMemberDetail() {
        return memberSummary.member;
    }

    @Override
    public void showMessage(String message) {
        errorToaster.showError(message);
    }

    /**
     * Removes the current detail fragment and hides its container after the delay. Nothing happens
     * when no fragment is shown.
     */
    @Override
    public void refresh() {
        if (currentFragment != null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.runOnCommit(this::scheduleHideFragmentHost);
            ft.remove(currentFragment).commit();
            currentFragment = null;
        }
    }

    /**
     * Mirrors refresh for the flat picker and hides progressHost after commit. It is a no-op when
     * the picker is already gone.
     */
    public void dismissPicker() {
        if (pickerFragment != null) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.runOnCommit(this::scheduleHideProgressHost);
            ft.remove(pickerFragment).commit();
            pickerFragment = null;
        }
    }

    /**
     * The picker is closed first. An empty selection ends there; otherwise only the first
     * apartment the collection yields is used, and the chosen member type is added through
     * addToApartment.
     */
    @Override
    public void onSelectionDone(Collection<Apartment> apartments, int apartmentCount) {
        dismissPicker();
        if (apartments.isEmpty()) {
            return;
        }
        final Apartment data = apartments.toArray(new Apartment[0])[0];
        AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        ab.setTitle(R.string.add_as);
        ab.setItems(R.array.apartment_member_type, (d, w) -> addToApartment(data, d, w));
        ab.show();
    }

    /**
     * A fresh empty set on each call, so the flat picker starts with nothing preselected.
     */
    @Override
    public Set<Long> getSelectedIds() {
        return new HashSet<>();
    }

    /**
     * Back closes the picker first, then a detail fragment, and only then the activity.
     */
    @Override
    public void onBackPressed() {
        if (pickerFragment != null) {
            dismissPicker();
        } else if (currentFragment != null) {
            refresh();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Child fragments pass this as the request tracker for their ApiCallback and ApiTask calls.
     */
    @Override
    public BillDataProvider getRequestTracker() {
        return this;
    }
}
