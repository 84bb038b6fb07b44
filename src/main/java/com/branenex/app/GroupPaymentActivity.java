/*
 * onCreate picks one of two modes from groupId: loadGroup fills groupDetail and draws it with
 * showGroup, while loadPendingBills fills pendingBills and draws them with showPendingBills.
 * createGroup turns the pending list into a group, then switches into group mode by setting
 * groupId and loading that group. Paying online and recording a payment both work on groupDetail,
 * so they are only reachable after showGroup has shown their buttons. Each finished payment
 * broadcasts code 39 and reloads the group. Both display paths share showBills and billTotal.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.PaymentGroup;
import com.branenex.model.PaymentGroupDetail;
import com.branenex.model.SocietyBill;
import com.branenex.model.SocietyBillItem;
import com.branenex.model.SocietyMemberPaymentsSummary;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.BillCalculator;
import app.api.DateUtils2;
import app.api.PaymentsApi;
import app.api.RequestCodes;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * One payment for a group of bills. With "groupId" the payment group is read and shown; with only
 * "apartmentId" the flat's pending bills are listed and put into a new group. A pending group is
 * paid online, or its payment made outside the app is recorded: as paid by a manager, as awaiting
 * verification by a member.
 */
public class GroupPaymentActivity extends BaseActivity implements AcceptPaymentDialog.ManualPaymentListener,
        View.OnClickListener {
    /**
     * Request code for the payment page; onDeferredActivityResult ignores any result under another
     * code.
     */
    private static final int PAY_ONLINE = 22;
    private long societyId;
    private long groupId;
    private long apartmentId;
    /**
     * Read once at start from the session's permissions for this society; it decides which status
     * a recorded payment gets.
     */
    private boolean canManage;
    /**
     * Set only in group mode; the online and record handlers read it.
     */
    private PaymentGroupDetail groupDetail;
    /**
     * Set only in pending-bills mode; createGroup builds the group from it.
     */
    private List<SocietyBill> pendingBills;
    private TextView headerView;
    private TextView totalView;
    private LinearLayout billsView;
    private Button createButton;
    private Button payOnlineButton;
    private Button recordButton;
    private ErrorHandler errorHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_group_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Group Payment");
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        groupId = intent.getLongExtra("groupId", 0);
        apartmentId = intent.getLongExtra("apartmentId", 0);
        canManage = SessionHelper.getPermissions(this, societyId).permissions.canManageBills();
        errorHandler = new ErrorHandler(this);
        headerView = findViewById(R.id.groupHeader);
        totalView = findViewById(R.id.groupTotal);
        billsView = findViewById(R.id.groupBills);
        createButton = findViewById(R.id.groupCreate);
        payOnlineButton = findViewById(R.id.groupPayOnline);
        recordButton = findViewById(R.id.groupRecordPayment);
        createButton.setOnClickListener(this);
        payOnlineButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        // A missing "groupId" reads as 0 and selects the pending-bills mode, which then depends on
        // "apartmentId".
        if (groupId > 0) {
            loadGroup();
        } else {
            loadPendingBills();
        }
    }

    private void loadGroup() {
        Call<PaymentGroupDetail> call = initState().retrofit.create(PaymentsApi.class).getPaymentGroup(societyId, groupId);
        new ApiCallback<PaymentGroupDetail>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(PaymentGroupDetail detail) {
                groupDetail = detail;
                // The group's own flat id replaces the extra, so the record-payment dialog gets
                // the right flat even when the screen was opened with only a group id.
                apartmentId = detail.group.apartmentId;
                showGroup();
            }
        };
    }

    private void loadPendingBills() {
        Call<SocietyMemberPaymentsSummary> call = initState().retrofit.create(PaymentsApi.class)
                .getMemberPaymentsSummary(apartmentId, societyId);
        new ApiCallback<SocietyMemberPaymentsSummary>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(SocietyMemberPaymentsSummary summary) {
                // A null pending list becomes empty, so the show step still runs and shows "No
                // pending bills".
                pendingBills = summary.pending != null ? summary.pending : new ArrayList<>();
                showPendingBills();
            }
        };
    }

    private void showPendingBills() {
        headerView.setText(pendingBills.isEmpty() ? "No pending bills" : "Pending bills to pay together");
        showBills(pendingBills);
        // Totals are summed as BigDecimal and turned into double only for display. For example,
        // bills of 1000 and 1180 give "Total: 2,180" in a locale that groups thousands with
        // commas.
        BigDecimal total = BigDecimal.ZERO;
        for (SocietyBill bill : pendingBills) {
            total = total.add(billTotal(bill));
        }
        totalView.setText("Total: " + NumberFormat.getInstance().format(total.doubleValue()));
        // Grouping needs at least two bills, so 0 or 1 pending bill hides Create. The pay and
        // record buttons stay hidden because no group exists yet.
        createButton.setVisibility(pendingBills.size() > 1 ? View.VISIBLE : View.GONE);
        payOnlineButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);
    }

    private void showGroup() {
        PaymentGroup group = groupDetail.group;
        NumberFormat format = NumberFormat.getInstance();
        StringBuilder header = new StringBuilder();
        header.append(SocietyBillActivity.statusLabel(this, group.status));
        if (group.receiptNumber != null && !group.receiptNumber.isEmpty()) {
            header.append("\nReceipt: ").append(group.receiptNumber);
        }
        // Payment details are added only when the status is not 0, which statusLabel shows as
        // pending payment.
        if (group.paidOn != null && group.status != 0) {
            header.append("\nPaid on ").append(DateUtils2.dateFormat.format(group.paidOn));
            if (group.paymentMode != null) {
                header.append(", ").append(DialogUtils.paymentModeLabel(this, group.paymentMode));
            }
            if (group.paidByName != null && !group.paidByName.isEmpty()) {
                header.append(", by ").append(group.paidByName);
            }
        }
        if (group.referenceNo != null && !group.referenceNo.isEmpty()) {
            header.append("\nReference: ").append(group.referenceNo);
        }
        // The adjustment line appears only for a non-zero amount; null and zero are both skipped.
        if (groupDetail.adjustedAmount != null && groupDetail.adjustedAmount.signum() != 0) {
            header.append("\nAdjusted from advances: ").append(format.format(groupDetail.adjustedAmount.doubleValue()));
        }
        headerView.setText(header.toString());
        showBills(groupDetail.bills != null ? groupDetail.bills : new ArrayList<>());
        // payableAmount is preferred and amount is the fallback; when both are null the total
        // shows "-".
        BigDecimal payable = groupDetail.payableAmount != null ? groupDetail.payableAmount : groupDetail.amount;
        totalView.setText("Payable: " + (payable != null ? format.format(payable.doubleValue()) : "-"));
        // Statuses 0 and 4, labelled pending and rejected by statusLabel, are the only ones that
        // show the pay and record buttons.
        boolean pending = group.status == 0 || group.status == 4;
        createButton.setVisibility(View.GONE);
        payOnlineButton.setVisibility(pending ? View.VISIBLE : View.GONE);
        recordButton.setVisibility(pending ? View.VISIBLE : View.GONE);
    }

    private void showBills(List<SocietyBill> bills) {
        NumberFormat format = NumberFormat.getInstance();
        // The rows are cleared first because showBills runs again after every reload; otherwise
        // they would pile up.
        billsView.removeAllViews();
        for (SocietyBill bill : bills) {
            TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, billsView, false);
            StringBuilder line = new StringBuilder();
            // A bill without an invoice number is labelled "Bill" followed by its id.
            line.append(bill.invoiceNumber != null ? bill.invoiceNumber : "Bill " + bill.id);
            if (bill.invoiceDate != null) {
                line.append(", ").append(DateUtils2.dateFormat.format(bill.invoiceDate));
            }
            line.append("\n").append(format.format(billTotal(bill).doubleValue()));
            row.setText(line.toString());
            // startPaymentActivity routes a bill that belongs to a group to the group screen, and
            // any other bill to its own bill screen.
            row.setOnClickListener(v -> SocietyBillActivity.startPaymentActivity(this, societyId, bill));
            billsView.addView(row);
        }
    }

    /**
     * Returns zero for a bill without items; otherwise it returns the net total that
     * BillCalculator computes from the items.
     */
    private static BigDecimal billTotal(SocietyBill bill) {
        if (bill.items == null) {
            return BigDecimal.ZERO;
        }
        for (SocietyBillItem item : bill.items) {
            // The totals add both taxes, so missing taxes count as zero.
            if (item.cgst == null) item.cgst = BigDecimal.ZERO;
            if (item.sgst == null) item.sgst = BigDecimal.ZERO;
            // These assignments write into the bill's own item objects, so later reads of the same
            // bill see zeros instead of nulls.
            if (item.amount == null) item.amount = BigDecimal.ZERO;
        }
        return BillCalculator.calculateNetTotal(bill);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.groupCreate) {
            createGroup();
        } else if (id == R.id.groupPayOnline) {
            // The base URL comes from the shared ApiSession, followed by the society and group ids
            // of this screen.
            String url = ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId + "/payments/group/"
                    + groupId + "/pay/online/mobikwik?client=mobile";
            Intent intent = new Intent(this, MobikwikPaymentActivity.class);
            intent.putExtra("url", url);
            // groupDetail is set here because this button only shows after showGroup.
            // toPlainString keeps the amount free of exponent notation, so 2180.00 is never sent
            // as 2.18E+3.
            BigDecimal payable = groupDetail.payableAmount != null ? groupDetail.payableAmount : groupDetail.amount;
            if (payable != null) {
                intent.putExtra("amount", payable.toPlainString());
            }
            intent.putExtra("purpose", "Group payment");
            // The outcome arrives in onDeferredActivityResult under PAY_ONLINE.
            startActivityForResult(intent, PAY_ONLINE);
        } else if (id == R.id.groupRecordPayment) {
            // The dialog reports back through onPaymentSubmitted, because this activity implements
            // its listener.
            AcceptPaymentDialog.newInstance(apartmentId, societyId, "groupPayment", "Group payment")
                    .show(getSupportFragmentManager(), "manualPayment");
        }
    }

    private void createGroup() {
        PaymentGroup group = new PaymentGroup();
        group.societyId = societyId;
        group.apartmentId = apartmentId;
        // The group lists the pending bills by id as its child payments.
        group.childPayments = new ArrayList<>();
        for (SocietyBill bill : pendingBills) {
            group.childPayments.add(bill.id);
        }
        Call<PaymentGroup> call = initState().retrofit.create(PaymentsApi.class).createPaymentGroup(societyId, group);
        new ApiCallback<PaymentGroup>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(PaymentGroup created) {
                // Setting groupId before loading switches the screen into group mode; the later
                // payment URL and update request use this id.
                groupId = created.id;
                loadGroup();
            }
        };
    }

    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PAY_ONLINE) {
            return;
        }
        // The payment page answers requestFile for a payment made, requestLocation for a failed
        // one and requestCamera for one cancelled.
        if (resultCode == RequestCodes.requestFile) {
            Toast.makeText(this, "Payment successful", Toast.LENGTH_SHORT).show();
            notifyBillsChanged();
            loadGroup();
        } else if (resultCode == RequestCodes.requestLocation) {
            errorHandler.showError("Payment failed");
        }
    }

    /**
     * Records the payment details on the group. A manager's record marks it paid (3); a member's
     * report waits for the society's verification (2).
     */
    @Override
    public void onPaymentSubmitted(String requestTag, ManualPaymentDialog.PaymentDetails2 form) {
        // The form is written into the loaded group object itself, and the whole object is then
        // sent as the update.
        PaymentGroup group = groupDetail.group;
        group.paymentMode = form.paymentMode;
        group.paidOn = form.paidOn;
        group.paidBy = form.paidBy;
        group.paidByName = form.paidByName;
        group.referenceNo = form.referenceNo;
        group.bank = form.bankName;
        group.accountNo = form.accountNo;
        group.receivedBankId = form.societyBankId;
        // A manager's record gets 3, shown as paid; anyone else's gets 2, shown as pending
        // verification.
        group.status = (short) (canManage ? 3 : 2);
        Call<PaymentGroup> call = initState().retrofit.create(PaymentsApi.class).updatePaymentGroup(societyId, groupId, group);
        new ApiCallback<PaymentGroup>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorHandler.showError(message);
                // The group is reloaded on error too, because the local group was already changed
                // above and must be replaced by the server's copy.
                loadGroup();
            }

            @Override
            public void onSuccess(PaymentGroup saved) {
                Toast.makeText(GroupPaymentActivity.this, "Payment saved", Toast.LENGTH_SHORT).show();
                notifyBillsChanged();
                loadGroup();
            }
        };
    }

    private void notifyBillsChanged() {
        Intent intent = new Intent("action");
        // The same code 39 that the bill screen broadcasts after a payment, so both screens signal
        // bill changes alike.
        intent.putExtra("code", 39);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
