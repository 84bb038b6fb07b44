/*
 * Builds a society's action-center list and keeps it current. The list holds pending requests,
 * unread notices, polls, help-desk tickets and similar tasks, each shown as a tappable tile. A
 * reload sets a counter of three parts: society requests and notices come from the API, and the
 * apartment map comes from the local database. Each finished part counts the counter down, and
 * once all are in, tryPopulate turns them into tiles, appends the loader's own items and hands the
 * list to the adapter. Only then does the fragment register for live notifications, which add,
 * replace or remove single tiles on the UI thread or start a new reload. Taps open detail screens
 * by tile code, and their results and app broadcasts trim tiles or trigger a reload.
 */
package com.branenex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;

import com.branenex.model.Apartment;
import com.branenex.model.ApartmentDocumentRequest;
import com.branenex.model.ApartmentDocumentType;
import com.branenex.model.FlatDocVerifyRequest;
import com.branenex.model.GenericRequestMessage;
import com.branenex.model.HelpDeskTicket;
import com.branenex.model.ManageSocietyMemberRequest;
import com.branenex.model.Notification;
import com.branenex.model.PaymentGroup;
import com.branenex.model.PaymentGroupDetail;
import com.branenex.model.RequestMessageType;
import com.branenex.model.RequestProcessed;
import com.branenex.model.ShallowReference;
import com.branenex.model.SocietyBill;
import com.branenex.model.SocietyDataChangeInfo;
import com.branenex.model.SocietyNotice;
import com.branenex.model.SocietyPoll;
import com.branenex.model.SocietyRequests;

import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.NoticeApi;
import app.api.RequestCodes;
import app.api.SocietyApi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;

public class SocietyActionCenterFragment extends BaseFragment implements NotificationDispatcher.NotificationListener {
    /**
     * Counts the parts of a reload still outstanding. reload sets it to 3 (society requests,
     * apartment map, notices), and each part's callback takes one off. tryPopulate and
     * onNotification both do nothing while it is above zero.
     */
    private final AtomicInteger pendingLoads = new AtomicInteger();
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Id of the signed-in user, read from the session in onCreate; updateHelpDeskTicket compares
     * ticket assignees against it.
     */
    private long currentUserId;
    private long societyId;
    /**
     * Read from the fragment arguments. It widens which help-desk tickets stay in the list and is
     * passed on to loader.loadItems.
     */
    private boolean canManage;
    private OnFragmentInteractionListener listener;
    /**
     * Created in onCreate. It receives the apartment map once loaded and supplies extra items that
     * are merged into the list after the API data.
     */
    private ApartmentListLoader loader;
    private View emptyView;
    /**
     * Made lazily by getAdapter, so the same instance outlives a destroyed view and is set on each
     * newly created ListView.
     */
    private RequestListAdapter adapter;
    /**
     * Holds only notices whose read flag is false, replaced as a whole on each load; volatile
     * because network callbacks write it and tryPopulate reads it.
     */
    private volatile List<SocietyNotice> unreadNotices = new ArrayList<>();
    /**
     * Last society requests received. A failed fetch leaves the earlier value, and while it is
     * still null tryPopulate builds nothing.
     */
    private volatile SocietyRequests requests;
    /**
     * Stays null until the apartment part of the first load finishes; after that it holds either
     * the loaded map or an empty one after a warning.
     */
    private volatile LongSparseArray<Apartment> apartments;

    public SocietyActionCenterFragment() {

    }

    /**
     * Synchronized so two parts finishing together do not build the list side by side. Each call
     * marks one part done and tries to build, but only a call that finds the counter at or below
     * zero gets past tryPopulate's guard. Example: after reload sets 3, the first two calls leave
     * 2 and 1 and return early; the third leaves 0 and builds.
     */
    private synchronized void onPartLoaded() {
        pendingLoads.decrementAndGet();
        tryPopulate();
    }

    /**
     * Drops the tile of a cancelled or deleted join request by passing its id to the adapter's
     * removeTransferRequest.
     */
    private void removeMemberRequest(ManageSocietyMemberRequest request) {
        adapter.removeTransferRequest(request.id);
    }

    /**
     * Request code 11 is shared with openRentAgreement and openPoliceVerification, so
     * onPendingResult answers a result from any of the three the same way, with a full reload.
     */
    private void openDocumentVerification(FlatDocVerifyRequest request) {
        Intent intent = new Intent(requireContext(), ApartmentDocumentActivity.class);
        intent.putExtra("documentId", request.documentId);
        intent.putExtra("requestId", request.id);
        intent.putExtra("apartmentId", request.apartmentId);
        intent.putExtra("societyId", request.societyId);
        startActivityForResult(intent, 11);
    }

    /**
     * Only the apartment id and document type are passed; unlike openDocumentVerification, no
     * document or request id is sent.
     */
    private void openRentAgreement(DocumentRequestTile2 item) {
        Intent intent = new Intent(requireContext(), ApartmentDocumentActivity.class);
        intent.putExtra("apartmentId", item.getRequest().apartmentId);
        intent.putExtra("documentType", ApartmentDocumentType.RentAgreement.toString());
        startActivityForResult(intent, 11);
    }

    /**
     * Starts two of the three parts counted by pendingLoads. Both callbacks call onPartLoaded on
     * success and on failure alike, so a failed part still lets the list build, with an empty
     * apartment map or an empty notice list in its place.
     */
    private void loadData() {
        TaskCallback<LongSparseArray<Apartment>> apartmentTask = new TaskCallback<LongSparseArray<Apartment>>() {
            @Override
            protected void onWarn(int statusCode, String message) {
                apartments = new LongSparseArray<>();
                onPartLoaded();
            }

            @Override
            protected void onSuccess(LongSparseArray<Apartment> result) {
                // The loader receives the map before onPartLoaded runs, so it already holds it by
                // the time tryPopulate calls loader.loadItems.
                loader.setApartments(result);
                apartments = result;
                onPartLoaded();
            }
        };
        getDbHelper().getApartmentTable().loadApartmentMap(getClientHolder(), societyId, false, apartmentTask);
        // Fetches the society's notices; the success callback keeps only the unread ones.
        Call<List<SocietyNotice>> call = getClientHolder().retrofit
                .create(NoticeApi.class).getNotices(societyId, "", 0L, 0L, 0L, 15);
        new ApiCallback<List<SocietyNotice>>(call, getClientHolder(), null) {
            @Override
            public void onError(int statusCode, String message) {
                unreadNotices = new ArrayList<>();
                onPartLoaded();
            }

            @Override
            public void onSuccess(List<SocietyNotice> result) {
                // A fresh list is built on each success, so notices from an earlier reload never
                // carry over.
                unreadNotices = new ArrayList<>();
                for (SocietyNotice notice : result) {
                    if (!notice.read) {
                        unreadNotices.add(notice);
                    }
                }
                onPartLoaded();
            }
        };
    }

    /**
     * Request code 15 brings the result back to onPendingResult, which may drop the ticket if it
     * was assigned to someone else.
     */
    private void openHelpDeskTicket(HelpDeskNotification ticketItem) {
        Intent intent = new Intent(requireContext(), HelpDeskTicketActivity.class);
        intent.putExtra("societyId", societyId);
        intent.putExtra("ticketId", ticketItem.getTicket().id);
        startActivityForResult(intent, 15);
    }

    private ListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new RequestListAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Started without a result code, so nothing in this fragment reacts when the payment screen
     * closes.
     */
    private void openGroupPayment(PaymentGroupDetail groupPayment) {
        Intent intent = new Intent(requireContext(), GroupPaymentActivity.class);
        intent.putExtra("groupId", groupPayment.group.id);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    private void reload() {
        // Without an activity there is no UI thread to post to and no context for the loads, so
        // nothing is started.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> showProgress());
        // The counter is set before any load starts, so a callback that returns quickly counts
        // against this reload's total of 3.
        pendingLoads.set(3);
        // Notifications stay off during the rebuild; tryPopulate registers again once the loader's
        // items have arrived.
        unregisterBus();
        loadSocietyRequests(new ArrayList<>());
        loadData();
        // With the counter at 3, this call returns at once unless every part has already reported
        // back.
        tryPopulate();
    }

    /**
     * Request code 13 has no case in onPendingResult, so closing the bill screen leaves the list
     * as it is.
     */
    private void openSocietyBill(SocietyBill bill) {
        Intent intent = new Intent(requireContext(), SocietyBillActivity.class);
        intent.putExtra("paymentId", bill.id);
        intent.putExtra("societyId", bill.societyId);
        intent.putExtra("apartmentId", bill.apartmentId);
        startActivityForResult(intent, 13);
    }

    /**
     * Third part counted by pendingLoads; it is fetched with the given list of request type ids.
     */
    private void loadSocietyRequests(List<Integer> requestTypeIdList) {
        Call<SocietyRequests> call = getClientHolder().retrofit
                .create(SocietyApi.class)
                .getRequests(societyId, requestTypeIdList);
        new ApiCallback<SocietyRequests>(call, getClientHolder(), null) {
            @Override
            public void onError(int statusCode, String message) {
                // On failure the error is shown. requests stays as it was and the part still
                // counts as finished.
                if(listener != null) {
                    listener.showError(message);
                }
                onPartLoaded();
            }

            @Override
            public void onSuccess(SocietyRequests result) {
                // Stored before the count drops, so the tryPopulate that onPartLoaded runs sees
                // the new value.
                requests = result;
                onPartLoaded();
            }
        };
    }

    private void openSocietyPoll(PollNotification pollItem) {
        Intent intent = new Intent(requireContext(), ViewSocietyPollActivity.class);
        intent.putExtra("societyId", societyId);
        intent.putExtra("pollId", pollItem.getPoll().id);
        startActivity(intent);
    }

    /**
     * Only the five message types below lead anywhere; tapping a message of any other type does
     * nothing. The two verification cases load the user from the session on each tap and pass the
     * email or the formatted mobile number as the login id.
     */
    private void openMessageTarget(GenericRequestMessage msg) {
        RequestMessageType type = msg.type;
        switch (type) {

            case VerifyEmail:
                Intent intent = new Intent(requireContext(), LoginVerificationActivity.class);
                intent.putExtra("loginId", SessionHelper.loadUser(requireContext()).email);
                startActivity(intent);
                break;
            case VerifyMobile:
                intent = new Intent(requireContext(), LoginVerificationActivity.class);
                intent.putExtra("loginId", PhoneNumbers.formatMobile(SessionHelper.loadUser(requireContext())));
                startActivity(intent);
                break;
            case VisitorLogin:
                intent = new Intent(requireContext(), VisitorManagementActivity.class);
                intent.putExtra("societyId", societyId);
                intent.putExtra("showSettings", true);
                startActivity(intent);
                break;
            case BankAccount:
                intent = new Intent(requireContext(), SocietyAccountsActivity.class);
                intent.putExtra("societyId", societyId);
                intent.putExtra("selectedTab", "bankAccounts");
                startActivity(intent);
                break;
            case License:
                intent = new Intent(requireContext(), SocietyActivity.class);
                intent.putExtra("societyId", societyId);
                intent.putExtra("showLicense", true);
                startActivity(intent);
                break;
        }
    }

    // The item code tells which kind of tile was tapped.
    private void handleItemClick(RequestState item, final String title, final String description) {
        // Each case casts the item to the tile class expected for that code. title and description
        // are the texts shown in the tapped row, and only case 8 uses them, as the dialog's title
        // and message. A code with no case does nothing.
        switch (item.code) {
            case 1:
                openMemberApproval(((SocietyMemberRequestItem) item).getRequest());
                break;
            case 2:
                openDocumentVerification(((DocumentVerificationItem) item).getRequest());
                break;
            case 3:
                openSocietyBill(((SocietyBillItem2) item).getBill());
                break;
            case 4:
                openRentAgreement((DocumentRequestTile2) item);
                break;
            case 5:
                openPoliceVerification((DocumentRequestTile) item);
                break;
            case 6:
                openImportSociety();
                break;
            case 7:
                openHelpDeskTicket((HelpDeskNotification) item);
                break;
            case 8:
                showRequestDialog(((MemberRequestInfo) item).getRequest(), title, description);
                break;
            case 9:
                openSocietyPoll((PollNotification) item);
                break;
            case 10:
                openNotice(((NoticeItem) item).notice);
                break;
            case 11:
                openMessageTarget(((RequestMessageItem) item).getRequest());
                break;
            case 12:
                openGroupPayment(((PaymentRequestNotice) item).getPaymentDetail());
                break;
            case 13:
                // The financial-year tile is handled inline: the accounts screen receives the
                // tile's start year under closeYear, together with the society id.
                Intent intent = new Intent(requireContext(), SocietyAccountsActivity.class);
                intent.putExtra("closeYear", ((FinancialYearCloseNotice) item).startYear);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
                break;
        }
    }

    private void openImportSociety() {
        Intent intent = new Intent(requireContext(), ImportSocietyActivity.class);
        intent.putExtra("societyId", this.societyId);
        startActivityForResult(intent, 14);
    }

    /**
     * Called only from tryPopulate's success callback, after the list has been filled.
     */
    private void registerBus() {
        NotificationDispatcher.getInstance().addListener(this);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Called at the start of each reload and in onDestroy.
     */
    private void unregisterBus() {
        NotificationDispatcher.getInstance().removeListener(this);
    }

    /**
     * d and which come from the dialog button and are not used. The tile is removed only after the
     * server call succeeds; on error, the message goes to the listener if one is still attached.
     */
    private void cancelJoinRequest(final ManageSocietyMemberRequest request, DialogInterface d, int which) {
        // Path built from the id of the member being managed and the request id.
        String url = String.format("rest/users/%s/society/join/requests/%s",
                request.memberIdToManage, request.id);
        new ApiTask(url, getClientHolder(), null) {
            @Override
            protected void onError(int statusCode, String message) {
                if(listener != null) {
                    listener.showError(message);
                }
            }

            @Override
            protected void onSuccess() {
                removeMemberRequest(request);
            }
        };
    }

    private void addRentAgreementItem(DocumentRequestTile2 tile) {
        adapter.addItemAtTop(tile);
    }

    private void addPoliceVerificationItem(DocumentRequestTile tile) {
        adapter.addItemAtTop(tile);
    }

    /**
     * Reads the row's title and subTitle texts so handleItemClick can pass them on to the request
     * dialog.
     */
    private void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        TextView title = view.findViewById(R.id.title);
        TextView subTitle = view.findViewById(R.id.subTitle);
        RequestState item = adapter.getItem(index);
        handleItemClick(item, title.getText().toString(), subTitle.getText().toString());
    }

    private void addDocumentItem(DocumentVerificationItem item) {
        adapter.addItemAtTop(item);
    }

    /**
     * Any tile with the ticket's id is first removed through removeJoinRequest. It is put back at
     * the top only if the ticket's state is not 3 and the ticket is a community ticket, is
     * assigned to the current user, or is unassigned while canManage is set. Example: with
     * assignedTo 0, community false and canManage false, the old tile goes and no new one is
     * added.
     */
    private void updateHelpDeskTicket(HelpDeskTicket ticket, HelpDeskNotification ticketItem) {
        adapter.removeJoinRequest(ticket.id);
        if (ticket.state != 3) {
            long assignedTo = ticket.assignedTo;
            if (ticket.community || (assignedTo == currentUserId) || (assignedTo == 0 && canManage)) {
                adapter.addItemAtTop(ticketItem);
            }
        }
    }

    /**
     * Built locally with the email loaded from the session; onBroadcastReceived removes the
     * earlier verify-email tile before posting this.
     */
    private void addVerifyEmailMessage() {
        GenericRequestMessage msg = new GenericRequestMessage();
        msg.type = RequestMessageType.VerifyEmail;
        msg.title = "Verify E-Mail";
        msg.message = "Please verify your email id: "
                + SessionHelper.loadUser(requireContext()).email;
        adapter.addItemAtTop(new RequestMessageItem(msg));
    }

    /**
     * Same pattern as addVerifyEmailMessage, using the formatted mobile number from the session.
     */
    private void addVerifyMobileMessage() {
        GenericRequestMessage msg = new GenericRequestMessage();
        msg.type = RequestMessageType.VerifyMobile;
        msg.title = "Verify Mobile";
        msg.message = "Please verify your mobile number: "
                + PhoneNumbers.formatMobile(SessionHelper.loadUser(requireContext()));
        adapter.addItemAtTop(new RequestMessageItem(msg));
    }

    /**
     * Posted to the UI thread from onBroadcastReceived with the request id taken from the
     * broadcast.
     */
    private void removeDocumentVerification(long requestId) {
        adapter.removeMembershipRequest(requestId);
    }

    private void removePaymentVerification(long requestId) {
        adapter.removeLeaveRequest(requestId);
    }

    private void removePayment(long requestId) {
        adapter.removeInviteRequest(requestId);
    }

    /**
     * Posted from onBroadcastReceived code 10, and only when the broadcast's society id matches
     * this fragment's.
     */
    private void clearItems() {
        adapter.removeBankAccountRequest();
    }

    /**
     * Runs for broadcast code 22, again only for this fragment's society.
     */
    private void removeVisitorLoginMessage() {
        adapter.removeRequestOfType(RequestMessageType.VisitorLogin);
    }

    private void addManageMemberItem(SocietyMemberRequestItem item) {
        adapter.addItemAtTop(item);
    }

    private void removePaymentGroup(PaymentGroup group) {
        adapter.removeGroupRequest(group.id);
    }

    private void addPaymentGroupItem(PaymentRequestNotice item) {
        adapter.addItemAtTop(item);
    }

    /**
     * The process helpers below run on the UI thread from handleRequestComplete, and each removes
     * tiles by the processed request id.
     */
    private void processManageMember(RequestProcessed processed) {
        adapter.removeLeaveRequest(processed.requestId);
    }

    private void processDocumentVerification(RequestProcessed processed) {
        adapter.removeMembershipRequest(processed.requestId);
    }

    private void processPayment(RequestProcessed processed) {
        adapter.removeInviteRequest(processed.requestId);
    }

    private void processPaymentGroup(RequestProcessed processed) {
        adapter.removeGroupRequest(processed.requestId);
    }

    private void processNotice(RequestProcessed processed) {
        adapter.removeGroupRequests(processed.requestId);
    }

    private void processPoll(RequestProcessed processed) {
        adapter.removeRequestById(processed.requestId);
    }

    private void addJoinRequestItem(MemberRequestInfo item) {
        adapter.addItemAtTop(item);
    }

    /**
     * removeGroupRequests is called with the notice id before the new tile is added. processNotice
     * and broadcast code 15 use the same call to take a notice off the list.
     */
    private void addNoticeItem(SocietyNotice notice, NoticeItem item) {
        adapter.removeGroupRequests(notice.id);
        adapter.addItemAtTop(item);
    }

    private void addPollItem(PollNotification item) {
        adapter.addItemAtTop(item);
    }

    private void showRequestDialog(
            final ManageSocietyMemberRequest request, String title, String description) {
        if (requireContext() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme);
        AlertDialog dialog = builder.create();
        dialog.setTitle(title);
        dialog.setMessage(description);
        // A rejected request offers deletion and any other offers cancellation; both labels lead
        // to the same cancelJoinRequest call.
        String btnText = request.rejected ? "Delete Request" : "Cancel Request";
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                btnText, (dialogInterface, which) -> cancelJoinRequest(request, dialogInterface, which));
        // dismissDialog does nothing itself; the AlertDialog closes on its own after a button
        // press.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                "Close", (dialogInterface, which) -> dismissDialog(dialogInterface, which));
        dialog.show();
    }

    /**
     * Request code 16 returns to onPendingResult, which removes the tile by the request id sent
     * back.
     */
    private void openMemberApproval(ManageSocietyMemberRequest item) {
        Intent intent = new Intent(requireContext(), SocietyMemberApprovalActivity.class);
        intent.putExtra("request", item);
        startActivityForResult(intent, 16);
    }

    public static SocietyActionCenterFragment newInstance(long societyId, boolean canManage) {
        SocietyActionCenterFragment fragment = new SocietyActionCenterFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        args.putBoolean("canManage", canManage);
        // The id and flag are read back in onCreate. A fragment made without this method keeps societyId
        // 0 and canManage false.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mirrors the apartment-document loop in tryPopulate for one live request. apartments.get
     * returns null when the apartment is not in the map, and the tile is then built with that
     * null. Types other than rent agreement and police verification add nothing.
     */
    private void handleApartmentDocument(ApartmentDocumentRequest request) {
        Apartment apartment = apartments.get(request.apartmentId);
        switch (request.type) {
            case RentAgreement:
                final DocumentRequestTile2 tile = new DocumentRequestTile2(request, apartment);
                getActivity().runOnUiThread(() -> addRentAgreementItem(tile));
                break;
            case PoliceVerification:
                final DocumentRequestTile tile2 = new DocumentRequestTile(request, apartment);
                getActivity().runOnUiThread(() -> addPoliceVerificationItem(tile2));
                break;
        }
    }

    private void handleDocumentVerification(FlatDocVerifyRequest request) {
        final DocumentVerificationItem item = new DocumentVerificationItem(request);
        getActivity().runOnUiThread(() -> addDocumentItem(item));
    }

    /**
     * The tile is built here, and whether it is kept is decided on the UI thread in
     * updateHelpDeskTicket.
     */
    private void handleHelpDesk(HelpDeskTicket ticket) {
        final HelpDeskNotification ticketItem = new HelpDeskNotification(ticket);
        getActivity().runOnUiThread(() -> updateHelpDeskTicket(ticket, ticketItem));
    }

    private void handleManageMember(ManageSocietyMemberRequest request) {
        final SocietyMemberRequestItem item = new SocietyMemberRequestItem(requireContext(), request);
        getActivity().runOnUiThread(() -> addManageMemberItem(item));
    }

    /**
     * The tile receives the whole apartment map, as in tryPopulate.
     */
    private void handlePaymentGroup(PaymentGroupDetail detail) {
        final PaymentRequestNotice item = new PaymentRequestNotice(apartments, detail);
        getActivity().runOnUiThread(() -> addPaymentGroupItem(item));
    }

    private void handleRemovedFromSociety(ShallowReference ref) {
        // listener is cleared in onDetach, and this call has no null check.
        listener.onRemovedFromSociety(ref.id);
    }

    /**
     * SocietyJoin rebuilds everything, BankDetails changes the adapter directly, and the other
     * handled types post a removal to the UI thread. Payment and PaymentVerification share
     * processPayment, and unlisted types are ignored.
     */
    private void handleRequestComplete(RequestProcessed processed) {
        switch (processed.requestType) {
            case ManageMember:
                getActivity().runOnUiThread(() -> processManageMember(processed));
                break;
            case DocumentVerification:
                getActivity().runOnUiThread(() -> processDocumentVerification(processed));
                break;
            case Payment:
            case PaymentVerification:
                getActivity().runOnUiThread(() -> processPayment(processed));
                break;
            case PaymentGroupVerification:
                getActivity().runOnUiThread(() -> processPaymentGroup(processed));
                break;
            case SocietyJoin:
                reload();
                break;
            case SocietyPoll:
                getActivity().runOnUiThread(() -> processPoll(processed));
                break;
            case Notice:
                getActivity().runOnUiThread(() -> processNotice(processed));
                break;
            case BankDetails:
                adapter.removeBankAccountRequest();
                break;
        }
    }

    private void handleSocietyJoin(ManageSocietyMemberRequest request) {
        final MemberRequestInfo item = new MemberRequestInfo(requireContext(), request);
        getActivity().runOnUiThread(() -> addJoinRequestItem(item));
    }

    private void handleNotice(SocietyNotice notice) {
        final NoticeItem item = new NoticeItem(notice);
        getActivity().runOnUiThread(() -> addNoticeItem(notice, item));
    }

    private void handlePoll(SocietyPoll poll) {
        final PollNotification item = new PollNotification(poll, requireContext());
        getActivity().runOnUiThread(() -> addPollItem(item));
    }

    /**
     * Uses the notice's own society id, not the fragment's.
     */
    private void openNotice(SocietyNotice notice) {
        Intent intent = new Intent(requireContext(), SocietyNoticeActivity.class);
        intent.putExtra("societyId", notice.societyId);
        intent.putExtra("noticeId", notice.id);
        startActivity(intent);
    }

    /**
     * Shares request code 11 with the other apartment document screens, so its result also
     * triggers a reload.
     */
    private void openPoliceVerification(DocumentRequestTile item) {
        Intent intent = new Intent(requireContext(), ApartmentDocumentActivity.class);
        intent.putExtra("apartmentId", item.getRequest().apartmentId);
        intent.putExtra("documentType", ApartmentDocumentType.PoliceVerification.toString());
        startActivityForResult(intent, 11);
    }

    private void removeHelpDeskTicket(long id) {
        adapter.removeJoinRequest(id);
    }

    private void tryPopulate() {
        // Builds nothing while detached, while any part is outstanding, or while society requests
        // have never loaded. In the last case the progress bar stays visible, since only
        // refreshListViews hides it.
        if (listener == null
                || pendingLoads.get() > 0
                || requests == null) {
            return;
        }
        // Tiles are gathered in a fixed order: messages, member and join requests, apartment-based
        // tiles, help-desk tickets, unread notices, polls, then financial-year closings. The
        // loader's items are appended after these.
        final List<RequestState> items = new ArrayList<>();
        Context context = requireContext();
        for (GenericRequestMessage msg : requests.messages) {
            items.add(new RequestMessageItem(msg));
        }
        for (ManageSocietyMemberRequest req : requests.manageMember) {
            items.add(new SocietyMemberRequestItem(context, req));
        }
        for (ManageSocietyMemberRequest userRequest : requests.pendingJoinRequests) {
            items.add(new MemberRequestInfo(context, userRequest));
        }

        // These five groups are added only when the apartment map is present. Either branch of the
        // apartment task in loadData sets it.
        if(apartments != null) {
            for (FlatDocVerifyRequest docReq : requests.documentVerification) {
                items.add(new DocumentVerificationItem(docReq));
            }
            for (SocietyBill bill : requests.paymentVerification) {
                items.add(new SocietyBillItem2(apartments, bill));
            }
            for (PaymentGroupDetail detail : requests.paymentGroups) {
                items.add(new PaymentRequestNotice(apartments, detail));
            }
            for (SocietyBill bill : requests.userPayments) {
                items.add(new SocietyBillItem2(apartments, bill));
            }
            for (ApartmentDocumentRequest docRequest : requests.apartmentDocumentRequests) {
                // The lookup gives null for an apartment missing from the map; document types
                // other than the two below add no tile.
                Apartment apartment = apartments.get(docRequest.apartmentId);
                switch (docRequest.type) {
                    case RentAgreement:
                        DocumentRequestTile2 tile = new DocumentRequestTile2(docRequest, apartment);
                        items.add(tile);
                        break;
                    case PoliceVerification:
                        DocumentRequestTile tile2 = new DocumentRequestTile(docRequest, apartment);
                        items.add(tile2);
                        break;
                }
            }
        }

        for (HelpDeskTicket ticket : requests.helpDeskTicket) {
            items.add(new HelpDeskNotification(ticket));
        }
        for(SocietyNotice notice : unreadNotices) {
            items.add(new NoticeItem(notice));
        }
        for (SocietyPoll poll : requests.societyPollRequests) {
            items.add(new PollNotification(poll, context));
        }
        for(int year : requests.closeFinancialYear) {
            items.add(new FinancialYearCloseNotice(year));
        }
        // Loader items are fetched after the API parts and appended, so the adapter gets one
        // combined list.
        loader.loadItems(societyId, new TaskCallback<List<RequestState>>() {

            private void refreshListViews() {
                // Setting the empty view here lets the ListView show it when the combined list has
                // no items.
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                listView.setEmptyView(emptyView);
            }

            @Override
            protected void onWarn(int statusCode, String message) {
                if(listener != null) {
                    listener.showError(message);
                }
            }

            @Override
            protected void onSuccess(List<RequestState> result) {
                // The fragment may have lost its activity while the loader ran; in that case
                // nothing is shown and no notification listener is registered.
                if(getActivity() == null) {
                    return;
                }
                items.addAll(result);
                adapter.setSortedItems(items);
                // The view refresh is posted to the UI thread. Registering after it means live
                // notifications only ever change a list that is already in place.
                getActivity().runOnUiThread(() -> refreshListViews());
                registerBus();
            }
        }, canManage);
    }

    private void removeRequest(long requestId) {
        adapter.removeLeaveRequest(requestId);
    }

    /**
     * Codes 1 and 2 only remove a verification message, while 3 and 4 remove it and then add a
     * fresh one. Codes 22 and 10 act only for this fragment's society, and 47 and 73 reload. An
     * extra that is absent reads as 0.
     */
    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        long objectId;
        switch (code) {
            case 1:
                adapter.removeVerifyEmailRequest();
                break;
            case 2:
                adapter.removeVerifyMobileRequest();
                break;
            case 3:
                adapter.removeVerifyEmailRequest();
                getActivity().runOnUiThread(() -> addVerifyEmailMessage());
                break;
            case 4:
                adapter.removeVerifyMobileRequest();
                getActivity().runOnUiThread(() -> addVerifyMobileMessage());
                break;
            case 22: {
                // This local shadows the field, so the comparison uses this.societyId to reach the
                // fragment's value.
                long societyId = intent.getLongExtra("societyId", 0);
                if (societyId == this.societyId) {
                    getActivity().runOnUiThread(() -> removeVisitorLoginMessage());
                }
                break;
            }
            case 6:
                objectId = intent.getLongExtra("requestId", 0);
                getActivity().runOnUiThread(() -> removeDocumentVerification(objectId));
                break;
            case 7:
                objectId = intent.getLongExtra("requestId", 0);
                getActivity().runOnUiThread(() -> removePaymentVerification(objectId));
                break;
            case 8:
            case 9:
                objectId = intent.getLongExtra("requestId", 0);
                getActivity().runOnUiThread(() -> removePayment(objectId));
                break;
            case 47:
            case 73:
                reload();
                break;
            case 15:
                // Cases 15 and 55 change the adapter directly, without posting to the UI thread.
                objectId = intent.getLongExtra("noticeId", 0);
                adapter.removeGroupRequests(objectId);
                break;
            case 10:
                objectId = intent.getLongExtra("societyId", 0);
                if (objectId == societyId) {
                    getActivity().runOnUiThread(() -> clearItems());
                }
                break;
            case 55:
                objectId = intent.getLongExtra("pollId", 0);
                adapter.removeRequestById(objectId);
                break;

        }
    }

    /**
     * Matches the request codes given to startActivityForResult: 16 member approval, 11 apartment
     * documents, 15 help-desk ticket, 14 society import. Each case acts only when resultCode
     * equals RequestCodes.requestContact.
     */
    @Override
    public void onPendingResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 16:
                if (resultCode == RequestCodes.requestContact) {
                    long requestId = intent.getLongExtra("requestId", 0);
                    removeRequest(requestId);
                }
                break;
            case 11:
                if(resultCode == RequestCodes.requestContact) {
                    reload();
                }
                break;
            case 15:
                if(resultCode == RequestCodes.requestContact) {
                    long assignedTo = intent.getLongExtra("assignedTo", 0);
                    // Drops the ticket only when it now has an assignee other than the signed-in
                    // user. Example: assignedTo 42 with user id 7 removes it, while assignedTo 0
                    // or 7 keeps it.
                    if(assignedTo != 0 && assignedTo != SessionHelper.loadUser(requireContext()).id) {
                        removeHelpDeskTicket(intent.getLongExtra("ticketId", 0));
                    }
                }
                break;
            case 14:
                if(resultCode == RequestCodes.requestContact) {
                    // Local society data is refreshed first, and the list reloads only if that
                    // fetch succeeds.
                    getDbHelper().fetchSocietyData(this::getClientHolder, societyId, new TaskCallback<SocietyDataChangeInfo>() {
                        @Override
                        protected void onSuccess(SocietyDataChangeInfo result) {
                            reload();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag is cleared before the first load, so onStart does not start a second one right away.
        GlobalFlags.enabled = false;
        reload();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws unless the host implements OnFragmentInteractionListener, so listener is set for
        // as long as the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            societyId = data.getLong("societyId");
            canManage = data.getBoolean("canManage");
        }
        // Needs a context, which is present because onCreate runs after onAttach.
        currentUserId = SessionHelper.loadUser(requireContext()).id;
        loader = new ApartmentListLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // Uses the framework ids list, progress and empty, which the layout must provide.
        View view = inflater.inflate(R.layout.fragment_action_center,
                container, false);
        listView = view.findViewById(android.R.id.list);
        progressBar = view.findViewById(android.R.id.progress);
        emptyView = view.findViewById(android.R.id.empty);
        listView.setAdapter(getAdapter());
        listView.setOnItemClickListener((adapterView, item, index, id) -> onItemClick(adapterView, item, index, id));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reload also unregisters; doing it here as well stops notifications from reaching a
        // destroyed fragment.
        unregisterBus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With listener null, tryPopulate stops before building anything.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A set flag asks for one reload when onStart runs. It is cleared first so the reload happens
        // only once.
        if(GlobalFlags.enabled) {
            GlobalFlags.enabled = false;
            reload();
        }
    }

    private static void dismissDialog(DialogInterface d, int which) {
    }

    @Override
    public boolean onNotification(Notification notification, Object data) {
        // While a reload is outstanding, every notification is declined with false. data is cast
        // to the type each notification kind carries, and PaymentVerification, Payment,
        // PaymentRejected and License trigger a full reload instead of an in-place change.
        if(pendingLoads.get() > 0) {
            return false;
        }
        switch (notification.notificationType) {
            case ManageMember:
                handleManageMember((ManageSocietyMemberRequest) data);
                break;
            case DocumentVerification:
                handleDocumentVerification((FlatDocVerifyRequest) data);
                break;
            case HelpDesk:
                handleHelpDesk((HelpDeskTicket) data);
                break;
            case ApartmentDocument:
                handleApartmentDocument((ApartmentDocumentRequest) data);
                break;
            case PaymentVerification:
            case Payment:
            case PaymentRejected:
            case License:
                reload();
                break;
            case PaymentGroupVerification:
                handlePaymentGroup((PaymentGroupDetail) data);
                break;
            case PaymentGroupRejected:
                final PaymentGroup group = (PaymentGroup) data;
                // Returns false without touching the list when the activity is gone.
                Context context = getActivity() == null ? null : getActivity();
                if(context == null) {
                    return false;
                }
                getActivity().runOnUiThread(() -> removePaymentGroup(group));
                break;
            case SocietyJoin:
                handleSocietyJoin((ManageSocietyMemberRequest) data);
                break;
            case RequestComplete:
                handleRequestComplete((RequestProcessed) data);
                break;
            case Notice:
                handleNotice((SocietyNotice) data);
                break;
            case SocietyPoll:
                handlePoll((SocietyPoll) data);
                break;
            case RemovedFromSociety:
                handleRemovedFromSociety((ShallowReference) data);
                // The only case that reports the notification as handled.
                return true;
        }
        return false;
    }

    /**
     * Implemented by the host activity and checked in onAttach. showError reports failed loads and
     * calls, and onRemovedFromSociety passes on the id from a RemovedFromSociety notification.
     */
    public interface OnFragmentInteractionListener {

        void showError(String message);
        void onRemovedFromSociety(long societyId);
    }
}
