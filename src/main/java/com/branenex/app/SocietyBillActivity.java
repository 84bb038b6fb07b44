/*
 * onCreate chooses between showing a saved bill (paymentId > 0), which is drawn from the passed
 * bill if there is one and then read again by loadBill, and building a new bill in newBill.
 * Ledgers are loaded only when items may be edited. All state lives in the bill field: the item
 * dialog changes it through onSaveItem and onDeleteItem, and showBill redraws it after every
 * change and decides which buttons show. Saving and paying both go through sendBill, which hands
 * the call to SocietyBillSaveCallback together with this activity. Payments finish in
 * onDeferredActivityResult or onPaymentSubmitted, and both broadcast code 39.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.FlatDiscount;
import com.branenex.model.JournalEntry;
import com.branenex.model.Ledger;
import com.branenex.model.PaymentDetails;
import com.branenex.model.SocietyBill;
import com.branenex.model.SocietyBillDetail;
import com.branenex.model.SocietyBillItem;
import com.branenex.model.User;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.BillCalculator;
import app.api.DateUtils2;
import app.api.PaymentsApi;
import app.api.RequestCodes;
import app.api.RequestTracker;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

/**
 * One society bill of a flat. With "paymentId" the bill is read through the bill endpoints and
 * shown; "payment" may carry the bill already, to show until the read returns. In "mode" "entry"
 * a manager adds and edits its items and saves it; without "paymentId" a new bill is made for
 * "apartmentId", an advance payment when "advance" is set, priced from a "discount" pack if one
 * is given. A member pays a pending bill online or reports a payment made outside the app.
 */
public class SocietyBillActivity extends BaseActivity implements EditPaymentItemDialog.EditPaymentListener,
        AcceptPaymentDialog.ManualPaymentListener, View.OnClickListener {
    /**
     * Tag of the item dialog, and the key under which fetchValue returns this activity as that
     * dialog's listener.
     */
    private static final String ITEM_DIALOG = "billItem";
    private static final int PAY_ONLINE = 21;

    ErrorHandler errorNotifier;
    SocietyBill bill;
    /**
     * 0 while the bill has not been saved; a saved bill is recognised elsewhere by bill.id > 0.
     */
    long paymentId;
    /**
     * Set on save when the new bill is to be paid at once from the flat's advances, with
     * settlementAmount as the amount taken from them.
     */
    boolean settleWithAdvances;
    /**
     * The net total in plain form, for example "1180.00", set in saveBill only when settling from
     * advances.
     */
    String settlementAmount;
    /**
     * Set when the member saves the bill to pay it, so the save shows the payment options.
     */
    boolean markedAsPaidByMe;

    private long societyId;
    private long apartmentId;
    private boolean entryMode;
    private boolean canManage;
    /**
     * Filled by loadLedgers in the background. Until it returns the list is empty, so editItem
     * does not offer ledger editing and getDefaultLedgerId may return 0.
     */
    private final List<Ledger> ledgers = new ArrayList<>();
    private TextView headerView;
    private TextView totalView;
    private LinearLayout itemsView;
    private CheckBox settleBox;
    private Button addItemButton;
    private Button saveButton;
    private Button payButton;

    /**
     * Opens the screen that shows a bill: the group payment screen for a bill paid within a group,
     * otherwise this one.
     */
    static void startPaymentActivity(Context context, long societyId, SocietyBill bill) {
        Intent intent;
        // A bill inside a payment group opens the group screen, so it is paid as part of the
        // group.
        if (bill.paymentGroupId > 0) {
            intent = new Intent(context, GroupPaymentActivity.class);
            intent.putExtra("groupId", bill.paymentGroupId);
            intent.putExtra("apartmentId", bill.apartmentId);
        } else {
            intent = new Intent(context, SocietyBillActivity.class);
            intent.putExtra("paymentId", bill.id);
            intent.putExtra("apartmentId", bill.apartmentId);
            // The bill travels with the intent, so the screen can show it at once, before the read
            // returns.
            intent.putExtra("payment", bill);
        }
        intent.putExtra("societyId", societyId);
        context.startActivity(intent);
    }

    /**
     * Opens what a journal entry was posted for: the bill for bill entries, the purchase order for
     * order entries, and the entry itself otherwise.
     */
    static void openJournalEntry(Context context, JournalEntry entry) {
        Intent intent;
        // Only a positive entryId is followed; an entry without one opens the journal entry
        // itself.
        if (entry.entryType == JournalEntry.TypeSocietyBill && entry.entryId > 0) {
            intent = new Intent(context, SocietyBillActivity.class);
            intent.putExtra("paymentId", entry.entryId);
        } else if (entry.entryType == JournalEntry.TypePurchaseOrder && entry.entryId > 0) {
            intent = new Intent(context, ExpenseOrderActivity.class);
            intent.putExtra("orderId", entry.entryId);
        } else {
            intent = new Intent(context, JournalEntryActivity.class);
            intent.putExtra("entry", entry);
        }
        intent.putExtra("societyId", entry.societyId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_society_bill);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        apartmentId = intent.getLongExtra("apartmentId", 0);
        paymentId = intent.getLongExtra("paymentId", 0);
        // Entry mode needs "mode" to be exactly "entry"; a null or any other value gives the
        // member's view.
        entryMode = "entry".equals(intent.getStringExtra("mode"));
        canManage = SessionHelper.getPermissions(this, societyId).permissions.canManageBills();
        errorNotifier = new ErrorHandler(this);

        headerView = findViewById(R.id.billHeader);
        totalView = findViewById(R.id.billTotal);
        itemsView = findViewById(R.id.billItems);
        settleBox = findViewById(R.id.billSettleAdvances);
        addItemButton = findViewById(R.id.billAddItem);
        saveButton = findViewById(R.id.billSave);
        payButton = findViewById(R.id.billPay);
        addItemButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        payButton.setOnClickListener(this);

        if (paymentId > 0) {
            setTitle("Bill");
            // The passed bill is only shown for now; loadBill(true) replaces it with the server's
            // copy.
            SocietyBill passed = (SocietyBill) intent.getSerializableExtra("payment");
            if (passed != null) {
                bill = passed;
                showBill();
            }
            loadBill(true);
        } else {
            boolean advance = intent.getBooleanExtra("advance", false);
            setTitle(advance ? "Advance Payment" : "New Bill");
            newBill(advance, (FlatDiscount) intent.getSerializableExtra("discount"));
        }
        // Ledgers matter only where items can be edited: in entry mode or on a new bill.
        if (entryMode || paymentId <= 0) {
            loadLedgers();
        }
    }

    RequestTracker getRequestTracker() {
        return initState();
    }

    /**
     * Reads the bill again; showProgress false reads it without the progress overlay.
     */
    void loadBill(boolean showProgress) {
        Call<SocietyBillDetail> call = initState().retrofit.create(PaymentsApi.class)
                .getBillDetail(apartmentId, paymentId, societyId);
        // Passing null instead of this is what leaves out the progress overlay.
        new ApiCallback<SocietyBillDetail>(call, initState(), showProgress ? this : null) {
            @Override
            public void onError(int code, String message) {
                errorNotifier.showError(message);
            }

            @Override
            public void onSuccess(SocietyBillDetail detail) {
                bill = detail.bill;
                // The bill's own flat id replaces the extra, which may be missing, for example
                // when the screen was opened from a journal entry, so later save and pay requests
                // use the right flat.
                apartmentId = bill.apartmentId;
                showBill();
            }
        };
    }

    private void newBill(boolean advance, FlatDiscount discount) {
        bill = new SocietyBill();
        bill.societyId = societyId;
        bill.apartmentId = apartmentId;
        bill.advance = advance;
        bill.invoiceDate = new Date();
        bill.items = new ArrayList<>();
        if (discount != null) {
            SocietyBillItem item = new SocietyBillItem();
            // With a name, the description reads as the name, a comma and the pack's description;
            // with a null or empty name, only the pack's description is used.
            item.description = discount.name == null || discount.name.isEmpty()
                    ? discount.description : discount.name + ", " + discount.description;
            item.amount = discount.amount;
            // The pack's computed discount goes onto the item, and the totals are then worked out
            // from the items by BillCalculator.
            item.discount = discount.computedDiscount;
            bill.items.add(item);
        }
        showBill();
    }

    private void loadLedgers() {
        Call<List<Ledger>> call = initState().retrofit.create(AccountingApi.class).listLedgers(societyId);
        new ApiCallback<List<Ledger>>(call, initState(), null) {
            @Override
            public void onError(int code, String message) {
                errorNotifier.showError(message);
            }

            @Override
            public void onSuccess(List<Ledger> result) {
                ledgers.clear();
                ledgers.addAll(result);
            }
        };
    }

    /**
     * A bill can be changed while it is new, or in entry mode while its payment is pending.
     */
    private boolean isEditable() {
        // For example, an unsaved bill (id 0) is always editable; a saved bill with status 0 is
        // editable only in entry mode; a paid bill (status 3) never is.
        return bill.id <= 0 || (entryMode && bill.status == 0);
    }

    private void showBill() {
        // Missing items and amounts are replaced on the bill itself, so the loops below, the total
        // and onClick's isEmpty checks need no null checks.
        if (bill.items == null) {
            bill.items = new ArrayList<>();
        }
        for (SocietyBillItem item : bill.items) {
            // The totals add both taxes, so missing taxes count as zero.
            if (item.cgst == null) item.cgst = BigDecimal.ZERO;
            if (item.sgst == null) item.sgst = BigDecimal.ZERO;
            if (item.amount == null) item.amount = BigDecimal.ZERO;
        }
        NumberFormat format = NumberFormat.getInstance();
        StringBuilder header = new StringBuilder();
        if (bill.invoiceNumber != null && !bill.invoiceNumber.isEmpty()) {
            header.append("Invoice: ").append(bill.invoiceNumber).append("\n");
        }
        if (bill.invoiceDate != null) {
            header.append("Date: ").append(DateUtils2.dateFormat.format(bill.invoiceDate)).append("\n");
        }
        if (bill.dueDate != null) {
            header.append("Due: ").append(DateUtils2.dateFormat.format(bill.dueDate)).append("\n");
        }
        if (bill.id > 0) {
            // Only saved bills show a status; a new bill would otherwise read as pending.
            header.append(statusLabel(this, bill.status));
        }
        // Payment details appear only when the status is not 0, the pending state.
        if (bill.paidOn != null && bill.status != 0) {
            header.append("\nPaid on ").append(DateUtils2.dateFormat.format(bill.paidOn));
            if (bill.paymentMode != null) {
                header.append(", ").append(DialogUtils.paymentModeLabel(this, bill.paymentMode));
            }
            if (bill.paidByName != null && !bill.paidByName.isEmpty()) {
                header.append(", by ").append(bill.paidByName);
            }
            if (bill.referenceNo != null && !bill.referenceNo.isEmpty()) {
                header.append("\nReference: ").append(bill.referenceNo);
            }
        }
        if (bill.verificationComment != null && !bill.verificationComment.isEmpty()) {
            header.append("\n").append(bill.verificationComment);
        }
        headerView.setText(header.toString());

        boolean editable = isEditable();
        itemsView.removeAllViews();
        for (int i = 0; i < bill.items.size(); i++) {
            SocietyBillItem item = bill.items.get(i);
            TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, itemsView, false);
            // Items are numbered from 1, the same numbering editItem passes as serialNo.
            String line = (i + 1) + ". " + item.description + "\n" + format.format(item.amount.doubleValue());
            BigDecimal tax = item.cgst.add(item.sgst);
            // GST is added to the row only when CGST plus SGST is above zero.
            if (tax.signum() > 0) {
                line += " + GST " + format.format(tax.doubleValue());
            }
            row.setText(line);
            // The index is copied into a final local so the click lambda keeps this row's
            // position.
            final int index = i;
            row.setOnClickListener(v -> editItem(index));
            itemsView.addView(row);
        }
        totalView.setText("Total: " + format.format(BillCalculator.calculateNetTotal(bill).doubleValue()));
        // Items can be added only while the bill is editable and either in entry mode or an
        // advance payment, so a member can fill an advance payment but not a regular bill.
        addItemButton.setVisibility(editable && (entryMode || bill.advance) ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(editable && entryMode ? View.VISIBLE : View.GONE);
        // Settling from advances is offered only when a manager creates a new bill that is not
        // itself an advance payment.
        settleBox.setVisibility(entryMode && bill.id <= 0 && !bill.advance ? View.VISIBLE : View.GONE);
        // A member pays a pending or rejected bill, or a new advance payment.
        boolean payable = bill.id > 0 ? (bill.status == 0 || bill.status == 4) : bill.advance;
        payButton.setVisibility(!entryMode && payable ? View.VISIBLE : View.GONE);
    }

    /**
     * The label of a bill's or a payment group's status code.
     */
    static String statusLabel(Context context, short status) {
        switch (status) {
            case 0:
                return context.getString(R.string.pending_payment);
            case 2:
                return context.getString(R.string.pending_payment_verification);
            case 3:
                return context.getString(R.string.status_paid);
            case 4:
                return context.getString(R.string.status_rejected);
            case 6:
                return context.getString(R.string.payment_cancelled);
            default:
                return "";
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.billAddItem) {
            // Index -1 marks a new item; onSaveItem appends an item whose index is negative.
            EditPaymentItemDialog.newInstance(ITEM_DIALOG, -1, null, bill.advance, false, canManage)
                    .show(getSupportFragmentManager(), ITEM_DIALOG);
        } else if (id == R.id.billSave) {
            saveBill();
        } else if (id == R.id.billPay) {
            // Paying needs at least one item, because the amount to pay is the items' net total.
            if (bill.items.isEmpty()) {
                errorNotifier.showError("Add the amount to pay first");
                return;
            }
            // The current user is recorded as the payer before the bill is saved.
            User user = SessionHelper.loadUser(this);
            bill.paidBy = user.id;
            bill.paidByName = user.name;
            // Set before sending; showOnlinePaymentOptions and onPaymentAlreadyDone both clear it.
            markedAsPaidByMe = true;
            sendBill();
        }
    }

    private void editItem(int index) {
        // The same rule that shows the add-item button; otherwise the dialog opens the item
        // read-only.
        boolean editable = isEditable() && (entryMode || bill.advance);
        PaymentDetails2 details = new PaymentDetails2();
        details.item = bill.items.get(index);
        details.serialNo = String.valueOf(index + 1);
        details.canEditAmount = editable;
        details.canEditDescription = editable;
        details.canRemove = editable;
        // The ledger can be edited only by a manager, and only after the ledgers have loaded.
        details.canEditLedger = editable && canManage && !ledgers.isEmpty();
        EditPaymentItemDialog.newInstance(ITEM_DIALOG, index, details, bill.advance, false, canManage)
                .show(getSupportFragmentManager(), ITEM_DIALOG);
    }

    private void saveBill() {
        if (bill.items.isEmpty()) {
            errorNotifier.showError("Add at least one item");
            return;
        }
        // The box counts only while it is visible, so a tick on a hidden box never settles the
        // bill.
        settleWithAdvances = settleBox.getVisibility() == View.VISIBLE && settleBox.isChecked();
        if (settleWithAdvances) {
            // The amount taken from advances is the full net total, and the bill is dated as paid
            // now.
            settlementAmount = BillCalculator.calculateNetTotal(bill).toPlainString();
            bill.paidOn = new Date();
        }
        sendBill();
    }

    private void sendBill() {
        PaymentsApi api = initState().retrofit.create(PaymentsApi.class);
        // A saved bill (id > 0) is updated; an unsaved one is created under the flat.
        Call<SocietyBill> call = bill.id > 0 ? api.updatePayment(apartmentId, bill.id, bill) : api.createPayment(apartmentId, bill);
        new SocietyBillSaveCallback(this, call, initState(), this, false);
    }

    /**
     * The server reports the bill as paid already (error 50024), so it is read again.
     */
    void onPaymentAlreadyDone() {
        // The flag is cleared so that a later save does not open the payment options.
        markedAsPaidByMe = false;
        Toast.makeText(this, "Payment for this bill is already done", Toast.LENGTH_SHORT).show();
        loadBill(true);
    }

    /**
     * Offers the ways of payment the bill allows: online through the payment page, or reporting a
     * payment made by cash, cheque or transfer.
     */
    void showOnlinePaymentOptions() {
        markedAsPaidByMe = false;
        final List<String> options = new ArrayList<>();
        // Any one of the three online bits enables "Pay online"; a bill that allows only manual
        // payment shows a single option.
        int online = SocietyBill.PAY_MODE_PG | SocietyBill.PAY_MODE_PAYTM | SocietyBill.PAY_MODE_UPI;
        if ((bill.allowPayModes & online) != 0) {
            options.add("Pay online");
        }
        if ((bill.allowPayModes & SocietyBill.PAY_MODE_MANUAL) != 0) {
            options.add("Paid by cash, cheque or transfer");
        }
        if (options.isEmpty()) {
            errorNotifier.showError("Payment is not enabled for this bill");
            // The bill is read again without the overlay, so the screen shows what the server
            // holds.
            loadBill(false);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Pay " + NumberFormat.getInstance().format(BillCalculator.calculateNetTotal(bill).doubleValue()))
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    // The choice is matched by its label text, so this label must stay the same as
                    // the one added above.
                    if (options.get(which).equals("Pay online")) {
                        payOnline();
                    } else {
                        AcceptPaymentDialog.newInstance(apartmentId, societyId, "billPayment", "Bill payment")
                                .show(getSupportFragmentManager(), "manualPayment");
                    }
                })
                .show();
    }

    private void payOnline() {
        String url = ApiSession.getInstance().getBaseUrl() + "/rest/apartments/" + apartmentId + "/payments/"
                + bill.id + "/pay/online/mobikwik?client=mobile&societyId=" + societyId;
        Intent intent = new Intent(this, MobikwikPaymentActivity.class);
        intent.putExtra("url", url);
        // The amount is the current net total, in plain form with no exponent.
        intent.putExtra("amount", BillCalculator.calculateNetTotal(bill).toPlainString());
        intent.putExtra("purpose", bill.invoiceNumber != null ? "Bill " + bill.invoiceNumber : "Bill payment");
        startActivityForResult(intent, PAY_ONLINE);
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
            loadBill(true);
        } else if (resultCode == RequestCodes.requestLocation) {
            errorNotifier.showError("Payment failed");
        }
    }

    /**
     * The member reports a payment made outside the app; the society verifies it later.
     */
    @Override
    public void onPaymentSubmitted(String requestTag, ManualPaymentDialog.PaymentDetails2 form) {
        // The dialog's form is copied field by field into the request object; paidBy and
        // paidByName go to memberId and memberName.
        PaymentDetails details = new PaymentDetails();
        details.paymentMode = form.paymentMode;
        details.amount = form.amount;
        details.discount = form.discount;
        details.societyBankId = form.societyBankId;
        details.referenceNo = form.referenceNo;
        details.accountNo = form.accountNo;
        details.paidOn = form.paidOn;
        details.bank = form.bankName;
        details.memberId = form.paidBy;
        details.memberName = form.paidByName;
        details.paidTill = form.paidTill;
        Call<SocietyBill> call = initState().retrofit.create(PaymentsApi.class)
                .payManually(societyId, bill.id, "0", details);
        new ApiCallback<SocietyBill>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                // Error 50024 is handled the same way as a bill found already paid during a save.
                if (code == 50024) {
                    onPaymentAlreadyDone();
                    return;
                }
                errorNotifier.showError(message);
            }

            @Override
            public void onSuccess(SocietyBill saved) {
                // The server's bill replaces the local one, so the status and payment details
                // shown come from the server.
                bill = saved;
                showBill();
                notifyBillsChanged();
            }
        };
    }

    private void notifyBillsChanged() {
        Intent intent = new Intent("action");
        intent.putExtra("code", 39);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The item dialog finds this activity as its listener under its dialog id.
     */
    @Override
    public Object fetchValue(String key) {
        // Any other key goes to the base class.
        return ITEM_DIALOG.equals(key) ? this : super.fetchValue(key);
    }

    @Override
    public int getLedgerPosition(long ledgerId) {
        for (int i = 0; i < ledgers.size(); i++) {
            if (ledgers.get(i).id == ledgerId) {
                return i;
            }
        }
        // An unknown ledger id gives position 0, the first ledger. For example, with ledger ids
        // [7, 9], id 9 gives 1 and id 5 gives 0.
        return 0;
    }

    @Override
    public Ledger getLedger(int position) {
        // The position must be within the loaded list.
        return ledgers.get(position);
    }

    @Override
    public List<String> getLedgerNames() {
        // The names follow the order of ledgers, so a position chosen from this list maps straight
        // to getLedger.
        List<String> names = new ArrayList<>();
        for (Ledger ledger : ledgers) {
            names.add(ledger.name);
        }
        return names;
    }

    /**
     * New items take the ledger of the bill's first item, else the first ledger.
     */
    @Override
    public long getDefaultLedgerId() {
        // A first item with no ledger (id 0 or less) falls through to the first loaded ledger, or
        // to 0 when none have loaded.
        if (!bill.items.isEmpty() && bill.items.get(0).ledgerId > 0) {
            return bill.items.get(0).ledgerId;
        }
        return ledgers.isEmpty() ? 0 : ledgers.get(0).id;
    }

    @Override
    public void onDeleteItem(int editIndex, PaymentDetails2 paymentDetails) {
        // An index outside the items is ignored, and the bill is left unchanged and not redrawn.
        if (editIndex >= 0 && editIndex < bill.items.size()) {
            bill.items.remove(editIndex);
            showBill();
        }
    }

    @Override
    public void onSaveItem(int editIndex, PaymentDetails2 paymentDetails) {
        // A negative index comes from the add-item button and appends the item; any other index
        // replaces the item at that position.
        if (editIndex < 0) {
            bill.items.add(paymentDetails.item);
        } else {
            bill.items.set(editIndex, paymentDetails.item);
        }
        showBill();
    }
}
