/*
 * Hosts the society home screens in the R.id.mainView container and launches the society feature
 * activities, each given the current societyId. showSocietyHome picks a dashboard fragment from
 * memberType and societyId, and onBackRequested swaps in the action center. Both commit with state
 * loss allowed whenever resumed2 is false, and onResume and onPause keep that flag current.
 * restoredState, set in onCreate, makes the first showSocietyHome after a recreation leave the
 * restored fragment in place. Leaving a society runs loadSocietyThenShow, then a confirmation
 * dialog, then the leave request, while pending ids set by subclasses are consumed by
 * openPendingDestinations.
 */
package com.branenex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import app.callback.TaskCallback;

import com.branenex.model.PermissionDetails;
import com.branenex.model.Society;
import com.branenex.model.SocietyMemberType;

/**
 * Every intent and fragment built here reads memberType and societyId, so subclasses assign them
 * before calling showSocietyHome or the open methods.
 */
abstract class BaseSocietyActivity extends BaseActivity implements SocietyResidentDashboardFragment.DashboardListener, SocietyActionCenterFragment.OnFragmentInteractionListener {

    protected SocietyMemberType memberType;
    protected long societyId;
    protected PermissionDetails permissions;
    /**
     * True only between onResume and onPause; it chooses commit over commitAllowingStateLoss,
     * because a plain commit after the state is saved throws IllegalStateException.
     */
    private boolean resumed2;
    /**
     * Set true when the action center fragment is shown and false when a dashboard is shown.
     */
    protected boolean mainViewShown;
    /**
     * Pending ids are opened and then zeroed by openPendingDestinations; zero or less means
     * nothing is pending.
     */
    protected long pendingNoticeId;
    protected long pendingMeetingId;
    protected long pendingTicketId;
    /**
     * Society id passed to the meeting and ticket screens in place of societyId;
     * openPendingDestinations does not clear it.
     */
    protected long pendingSocietyId;
    /**
     * Compared against 1 and reset to 0 on every openPendingDestinations call.
     */
    protected int pendingAction;
    protected ErrorHandler errorHandler ;
    /**
     * True when onCreate received a saved state; showSocietyHome returns early while it is set and
     * clears it then.
     */
    private boolean restoredState;

    @Override
    public void onBackRequested() {
        mainViewShown=true;
        SocietyActionCenterFragment fragment = SocietyActionCenterFragment.newInstance(societyId, false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Inside the resumed window a normal commit is used; outside it the swap still happens but
        // may be lost if the state was already saved.
        if (resumed2) {
            transaction.replace(R.id.mainView, fragment).commit();
        } else {
            transaction.replace(R.id.mainView, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void showError(String message) {
        errorHandler.showError(message);
    }

    /**
     * Fetches the society first so the confirmation can show its name; on a warning only the
     * message is shown and no dialog opens.
     */
    protected void loadSocietyThenShow() {
        getSocietyDataLoader().getSocietyTable().fetchSociety(initState(),societyId,new TaskCallback<Society>() {
            @Override
            protected void onSuccess(Society society) {
                showLeaveConfirmation(society);
            }

            @Override
            protected void onWarn(int code, String message) {
                BaseSocietyActivity.this.showError(message);
            }
        });
    }

    /**
     * Either button closes the dialog, as AlertDialog buttons do by default; only the positive
     * button starts leaveSocietyRequest.
     */
    private void showLeaveConfirmation(Society society) {
        AlertDialog alertDialog = new AlertDialog.Builder(this,R.style.AlertDialogTheme).create();
        alertDialog.setTitle(getString(R.string.confirmation));
        alertDialog.setMessage(getString(R.string.leave_society_confirm,society.name));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), (dialog, which) -> leaveSocietyRequest(society,dialog,which));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), (dialog, which) -> dismissDialog(dialog,which));
        alertDialog.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
    }

    /**
     * Builds the path from the session user's id and the society id, so user 7 and society 42 give
     * rest/users/7/societies/42; errors are shown through showError.
     */
    private void leaveSocietyRequest(Society society,DialogInterface dialog, int which) {
        String url="rest/users/"+SessionHelper.loadUser(this).id+"/societies/"+society.id;
        new ApiTask(url,initState(),this) {
            @Override
            protected void onSuccess() {

            }

            @Override
            protected void onError(int code, String message) {
                BaseSocietyActivity.this.showError(message);
            }
        };
    }

    protected void openBlocks() {
        Intent intent=new Intent(this,SocietyBlocksActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }

    protected void openFacilities() {
        Intent intent=new Intent(this,SocietyFacilitiesActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }

    protected void openParkingSlots() {
        Intent intent=new Intent(this,SocietyParkingSlotsActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }

    protected void openPolls() {
        Intent intent=new Intent(this,ViewSocietyPollsActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }

    protected void openSmsCenter() {
        Intent intent=new Intent(this,SocietySmsCenterActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }

    protected void openVehicles() {
        Intent intent=new Intent(this,SocietyVehiclesActivity.class);
        intent.putExtra("societyId",societyId);
        // The extra is true only for GateKeeper members.
        intent.putExtra("gatekeeper",memberType==SocietyMemberType.GateKeeper);
        startActivity(intent);
    }

    /**
     * Skips the swap when the activity is finishing, destroyed or just recreated, since a
     * recreated fragment manager restores the previous fragment itself; the restore flag is
     * cleared so the next call does swap.
     */
    protected void showSocietyHome() {
        if(isFinishing() || restoredState || isDestroyed()) {
            restoredState=false;
            return;
        }

        mainViewShown=false;

        BaseFragment fragment;
        // GateKeeper is tested before societyId, so a gatekeeper gets the visitor screen even
        // without a society; any other member with societyId of 0 or less gets the default
        // dashboard. The resident dashboard flag is true for every type other than Resident,
        // including a null memberType.
        if(memberType==SocietyMemberType.GateKeeper) {
            fragment=VisitorActionFragment.newInstance(societyId);
        }
        else if(societyId<=0) {
            fragment=DefaultDashboardFragment.newInstance();
        }
        else {
            fragment=SocietyResidentDashboardFragment.newInstance(societyId,memberType!=SocietyMemberType.Resident);
        }
        FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if(resumed2) {
            transaction.replace(R.id.mainView,fragment).commit();
        }
        else {
            transaction.replace(R.id.mainView,fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Targets are checked independently in the order visitors, notice, meeting, ticket, so one
     * call can start several activities; each is zeroed after launch so a later call does not
     * reopen it.
     */
    protected void openPendingDestinations() {
        // action 1 opens the visitors screen
        if(pendingAction==1) {
            openVisitors();
        }
        pendingAction=0;

        if(pendingNoticeId>0) {
            Intent noticeIntent=new Intent(this,SocietyNoticeActivity.class);
            noticeIntent.putExtra("noticeId",pendingNoticeId);
            startActivity(noticeIntent);
            pendingNoticeId=0;
        }

        if(pendingMeetingId>0) {
            Intent meetingIntent=new Intent(this,SocietyMeetingActivity.class);
            meetingIntent.putExtra("meetingId",pendingMeetingId);
            meetingIntent.putExtra("societyId",pendingSocietyId);
            startActivity(meetingIntent);
            pendingMeetingId=0;
        }

        if(pendingTicketId>0) {
            Intent ticketIntent=new Intent(this,HelpDeskTicketActivity.class);
            ticketIntent.putExtra("ticketId",pendingTicketId);
            ticketIntent.putExtra("societyId",pendingSocietyId);
            startActivity(ticketIntent);
            pendingTicketId=0;
        }
    }

    protected void openAccounts() {
        Intent intent=new Intent(this,SocietyAccountsActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }

    protected void openPaymentCollection() {
        Intent intent=new Intent(this,PaymentCollectionActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }

    protected void openDocumentRepository() {
        Intent intent=new Intent(this,DocumentRepositoryActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }

    protected void openMeetings() {
        Intent intent=new Intent(this,SocietyMeetingsActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated; showSocietyHome consumes this
        // flag.
        restoredState=savedInstanceState!=null;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so transactions issued while pausing already use
        // commitAllowingStateLoss.
        resumed2=false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set only after super.onResume, so normal commits start once the activity is fully
        // resumed.
        resumed2=true;
    }

    protected void openVisitors() {
        Intent intent=new Intent(getActivity(),MyVisitorsActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }

    protected void openSocietyEditor() {
        // Returns silently without a society, or when the permissions SessionHelper returns for it
        // lack canEditSociety; the permissions field is not consulted.
        if(societyId<=0) {
            return;
        }
        if(!SessionHelper.getPermissions(this,societyId).permissions.canEditSociety()) {
            return;
        }
        Intent intent=new Intent(this,SocietyActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }

    protected void openSettings() {
        // A gatekeeper gets settings as a dialog fragment tagged gateKeeperSettings over the
        // current screen; anyone else, including a null memberType, gets the user settings
        // activity.
        if(memberType!=null && memberType==SocietyMemberType.GateKeeper) {
            SettingsFragment.newInstance().show(getSupportFragmentManager(),"gateKeeperSettings");
        }
        else {
            Intent intent=new Intent(this,UserSettingsActivity.class);
            startActivity(intent);
        }
    }

    protected void openVisitorManagement() {
        Intent intent=new Intent(this,VisitorManagementActivity.class);
        intent.putExtra("societyId",societyId);
        startActivity(intent);
    }
}
