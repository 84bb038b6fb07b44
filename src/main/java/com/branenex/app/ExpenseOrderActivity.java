/*
 * Runs the screen for creating, editing and approving an expense or salary order. It loads bill
 * settings, bank accounts, ledgers and then the order through chained server calls. It draws items
 * with GST and TDS totals, payments, attachments and approval status, and sends the order back to
 * the server. The item, payment, TDS, vendor and staff dialogs call back through the listener
 * methods below, which change the in-memory order, redraw the affected section and, for an order
 * that already exists on the server, save at once while keeping the screen open. Saving first
 * uploads newly picked local files into a server file cache and only then creates or updates the
 * order.
 */
package com.branenex.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.branenex.model.BillSettings;
import com.branenex.model.ExpenseApprover;
import com.branenex.model.ExpenseOrder;
import com.branenex.model.FileInfo;
import com.branenex.model.HistoryItem;
import com.branenex.model.Ledger;
import com.branenex.model.LedgerType;
import com.branenex.model.PaymentDetails;
import com.branenex.model.PaymentHistory;
import com.branenex.model.PaymentMode;
import com.branenex.model.SocietyBankAccount;
import com.branenex.model.SocietyBillItem;
import com.branenex.model.SocietyDocument;
import com.branenex.model.SocietyStaff;
import com.branenex.model.TdsComputation;
import com.branenex.model.TdsConfig;
import com.branenex.model.Vendor;
import com.branenex.model.WellKnownLedgerGroupIds;

import app.callback.TaskCallback;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.FilePicker;
import app.api.ContentAccess;
import app.api.DateUtils2;
import app.api.DocumentOpener;
import app.api.FileCacheService;
import app.api.FileUtils;
import app.api.PendingUpload;
import app.api.PermissionCache;
import app.api.SocietyApi;
import app.api.VendorService;

import retrofit2.Call;
import retrofit2.Retrofit;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the listener interfaces of the dialogs it opens. The dialogs read ledgers, bank
 * accounts and totals from this activity and write their edits back into order. The order field
 * stays null until loadOrder assigns it at the end of the load chain, so several click paths
 * return early while it is null.
 */
public class ExpenseOrderActivity extends BaseActivity implements BillItemDialog.BillItemListener,
        VendorPickerDialog.VendorPickerListener,
        SocietyStaffPicker.StaffPickerListener, PaymentEditDialog.PaymentActions, View.OnClickListener, TdsDialogFragment.TdsActionListener {
    /**
     * These request codes are compared in onDeferredActivityResult against results from the
     * crop-image activity and the file picker. The two permission codes below are compared in
     * onRequestPermissionsResult, which resumes the action that asked for the permission.
     */
    private static final int IMAGE_PICKER_REQUEST = 203;
    private static final int FILE_PICKER_REQUEST = 9;
    private static final int FILE_READ_PERMISSION_REQUEST = 7;
    private static final int FILE_WRITE_PERMISSION_REQUEST = 8;
    /**
     * These are broadcast codes, not activity request codes. onBroadcastReceived compares them
     * with the code carried by an incoming broadcast to apply a newly created vendor or staff
     * member.
     */
    private static final int NEW_VENDOR_REQUEST = 19;
    private static final int NEW_STAFF_REQUEST = 27;
    /**
     * The order being shown and edited. Every render method reads it directly, and submitOrder
     * replaces it with the server's copy when the screen stays open after a save.
     */
    private ExpenseOrder order;
    private Menu optionsMenu;
    private ErrorHandler errorReporter;
    private long orderId;
    private long societyId;
    private TextView vendorView;
    private TextView invoiceDateView;
    private TextView panView;
    private TextView invoiceNumberView;
    /**
     * Attachments shown on screen. Entries with document set came from the server; entries with
     * fileUri set were picked locally and wait for upload. Positions in this list are the ones
     * captured by the click handlers in renderAttachments.
     */
    private List<DocumentUpload> attachments;
    private RadioButton approveRadio;
    private RadioButton rejectRadio;
    private EditText approvalCommentField;
    private Button finishApprovalButton;
    /**
     * Becomes true once the approve button is unchecked. Finishing a rejection then requires a
     * non-empty comment.
     */
    private boolean rejecting;
    /**
     * Set by each successful TDS computation in requestComputation and handed to the TDS dialog by
     * editTds. It is null until the first computation returns.
     */
    private BigDecimal taxablePrevious;

    private TextView itemsLabel;
    private ImageView expandItemsButton;
    private LinearLayout particularsLayout;
    private ImageView addItemIcon;
    private TextView addItemText;
    private TextView detailsLabel;
    private ImageView expandDetailsButton;
    private LinearLayout paymentsLayout;
    private ImageView addPaymentIcon;
    private TextView addPaymentText;
    private TextView filesLabel;
    private ImageView expandFilesButton;
    private LinearLayout attachmentsLayout;
    private ImageView addFileIcon;
    private TextView addFileText;
    private View approvalForm;

    private LinearLayout approvalStatusLayout;
    private BillSettings settings;
    private long defaultLedgerId;
    private int cashLedgerIndex;
    private List<Ledger> expenseLedgers = new ArrayList<>();
    private List<String> expenseLedgerNames = new ArrayList<>();
    private final List<Ledger> cashLedgers = new ArrayList<>();
    private final List<String> cashLedgerNames = new ArrayList<>();
    private List<Ledger> allLedgers = new ArrayList<>();
    private final LongSparseArray<Ledger> ledgersById = new LongSparseArray<>();

    /**
     * Set by updateItem and deleteItem so that the next renderItems call recomputes TDS first
     * instead of drawing. recomputeTds then calls renderItems again with the flag cleared.
     */
    private boolean itemsChanged;
    private List<SocietyBankAccount> bankAccounts;
    private List<String> bankAccountNames = new ArrayList<>();
    private boolean itemsExpanded = true;
    private boolean paymentsExpanded = true;
    private boolean filesExpanded = true;
    /**
     * An attachment waiting for the write-storage permission answer. onRequestPermissionsResult
     * opens it once the permission is granted and then clears this field.
     */
    private DocumentUpload pendingAttachment;
    /**
     * Holds the local files of the current save. The counter below tracks uploads still
     * outstanding and is atomic because each upload callback and each unreadable file decrements
     * it.
     */
    private List<DocumentUpload> uploadQueue;
    private final AtomicInteger pendingUploadCount = new AtomicInteger();
    /**
     * Starts from the intent's type extra and is replaced by the loaded order's type. Type 1
     * switches vendor picking to the staff picker and renames the download menu item to a salary
     * slip.
     */
    private int orderType = 0;
    /**
     * The TDS vendor type of the chosen vendor, reset to 0 when a staff member is chosen.
     * updateItem uses it to pick a matching TDS configuration.
     */
    private int vendorTdsType;
    /**
     * Marks a slip download that is waiting for write permission. It is cleared once the download
     * starts after the permission is granted.
     */
    private boolean pendingSlipDownload;


    /**
     * Opens the item dialog for an existing row. The dialog reports back through updateItem or
     * deleteItem with the same position. The last argument is true when GST is disabled in the
     * bill settings.
     */
    private void editBillItem(int pos, SocietyBillItem item, View v) {
        BillItemDialog dialog = BillItemDialog.newInstance(pos, item, !settings.enableGst);
        dialog.show(getSupportFragmentManager(), "editItem");
    }


    private void onTdsClicked(View v) {
        editTds();
    }

    /**
     * The view's tag is the PaymentDetails that renderPayments attached to the voucher button. The
     * payment id forms both the request path and the saved file name.
     */
    private void downloadPaymentVoucher(View v) {
        PaymentDetails payment = (PaymentDetails) v.getTag();
        String url = "/rest/societies/" + societyId + "/purchase/orders/" + orderId + "/payments/" + payment.id + "/voucher";
        DialogUtils.downloadFile(getActivity(), initState(), errorReporter, url, "PaymentVoucher_" + payment.id + ".pdf", "Payment Voucher");
    }

    private void editPayment(int pos, PaymentDetails payment, View v) {
        PaymentEditDialog dialog = PaymentEditDialog.newInstance(pos, societyId, payment);
        dialog.show(getSupportFragmentManager(), "editPayment");
    }

    /**
     * Fetches the order's payment history and copies each entry into a HistoryItem for the history
     * dialog, which supplies the callback. On failure the error is shown and the callback is never
     * called.
     */
    private void loadHistory(final TaskCallback callback) {
        Retrofit retrofit = initState().retrofit;
        SocietyApi api = retrofit.create(SocietyApi.class);
        Call<List<PaymentHistory>> call = api.getOrderPaymentHistory(societyId, orderId);

        new ApiCallback<List<PaymentHistory>>(call, initState(), this) {
            @Override
            public void onError(int status, String message) {
                errorReporter.showError(message);
            }

            @Override
            public void onSuccess(List<PaymentHistory> result) {
                List<HistoryItem> items = new ArrayList<>();
                for (PaymentHistory item : result) {
                    HistoryItem ipage = new HistoryItem();
                    ipage.addedOn = item.addedOn;
                    ipage.message = item.message;
                    ipage.addedByName = item.addedByName;
                    items.add(ipage);
                }
                callback.success(items);

            }
        };

    }

    /**
     * Asks for write-storage permission first and parks the attachment so that
     * onRequestPermissionsResult can open it after the answer. Server documents are downloaded by
     * id. Locally picked files have no document and are opened straight from their URI.
     */
    private void openAttachment(final DocumentUpload upload) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    FILE_WRITE_PERMISSION_REQUEST);
            pendingAttachment = upload;
            return;
        }

        SocietyDocument doc = upload.document;
        if (doc != null) {
            downloadDocument(doc);
        } else if (upload.fileUri != null) {
            DocumentOpener.openFile(this, upload.fileUri, upload.fileName);
        }

    }

    /**
     * Called from both loadOrder and onCreateOptionsMenu because either may finish first. It does
     * nothing until both the order and the menu exist. Download stays hidden for status 0, 2 and
     * 3. An order in status 6 offers mark-pending instead of cancel.
     */
    private void updateMenuItems() {
        if (order != null && optionsMenu != null) {
            if (order.status != 3 &&
                    order.status != 0 &&
                    order.status != 2) {

                if (orderType == 1) {
                    optionsMenu.findItem(R.id.action_download).setTitle("Download Salary Slip");
                }
                optionsMenu.findItem(R.id.action_download).setVisible(true);
            }

            if (order.status != 6) {
                optionsMenu.findItem(R.id.action_cancel).setVisible(true);
            } else {
                optionsMenu.findItem(R.id.action_mark_pending).setVisible(true);
            }

        }
    }


    /**
     * For an order not yet saved (id 0 or less), the entry is dropped from the local list without
     * asking. Otherwise, after confirmation, the entry at pos is removed from order.attachments
     * and the order is saved with the screen kept open. The prompt shows the mimeType field, which
     * loadAttachments and onDeferredActivityResult fill with the file name.
     */
    private void confirmRemoveAttachment(final int pos) {
        if (order.id <= 0) {
            attachments.remove(pos);
            renderAttachments();
            return;
        }
        String message = "This action cannot be reversed.\n\n"
                + "Do you want to remove '" + attachments.get(pos).mimeType + "'?";
        DialogUtils.showMessageDialog(this, "Remove attachment", message, true, new DialogUtils.MessageListener() {
            @Override
            public void onAcknowledged() {
                order.attachments.remove(pos);
                saveOrder(true, "Attachment Removed");
            }
        });
    }

    /**
     * Rebuilds all attachment rows. Each row captures its list position for the remove and open
     * handlers, so the list must be drawn again after any insertion or removal to keep those
     * positions in step.
     */
    private void renderAttachments() {
        LayoutInflater inflater = getLayoutInflater();
        attachmentsLayout.removeAllViews();
        int pos = 0;
        for (final DocumentUpload attachment : attachments) {
            View root = inflater.inflate(R.layout.linear_attachment_list_item, attachmentsLayout, false);
            ImageView removeButton = (ImageView) root.findViewById(R.id.removeAttachment);
            ImageView itemIcon = (ImageView) root.findViewById(R.id.fileTypeImage);
            RequestManagers.forFragmentActivity(this).load(DialogUtils.fileTypeIcon(attachment.mimeType)).into(itemIcon);
            removeButton.setEnabled(true);
            final int currentPos = pos;
            removeButton.setOnClickListener(view -> removeAttachment(currentPos, view));
            TextView itemName = (TextView) root.findViewById(R.id.fileName);
            itemName.setText(attachment.mimeType);
            root.setOnClickListener(view -> openAttachmentAt(currentPos, view));
            attachmentsLayout.addView(root);
            pos++;
        }
    }


    /**
     * After an item change, the first call only triggers recomputeTds, which ends by calling this
     * method again with the flag cleared, so the TDS row drawn matches the new items. Example: one
     * item of 1000 with CGST 90 and SGST 90 shows 1180; a TDS amount of 20 adds a row of -20 and a
     * net row of 1160.
     */
    private void renderItems() {
        if (itemsChanged) {
            itemsChanged = false;
            recomputeTds();
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        particularsLayout.removeAllViews();
        BigDecimal totalAmount = BigDecimal.ZERO, totalValue = BigDecimal.ZERO;
        int pos = 0;
        for (final SocietyBillItem item : order.items) {
            totalAmount = totalAmount.add(item.amount);
            // The row total includes all three GST parts, while totalAmount sums only the base
            // amounts.
            BigDecimal itemTotal = item.amount.add(item.cgst).add(item.sgst).add(item.igst);
            final View itemView = createItemView(pos + 1, itemTotal, item, inflater);
            particularsLayout.addView(itemView);
            totalValue = totalValue.add(itemTotal);
            final int itemPosition = pos++;
            itemView.setOnClickListener(v -> editBillItem(itemPosition, item, v));
            View editImage = itemView.findViewById(R.id.editItem);
            editImage.setVisibility(View.VISIBLE);

        }

        // A null TDS amount becomes zero here so that the comparison below and the later
        // subtraction can run.
        if (order.tdsAmount == null) {
            order.tdsAmount = BigDecimal.ZERO;
        }
        // The TDS row appears when an amount is already set, or whenever TDS is enabled in the
        // settings, even at zero. The user can then tap the row to open the TDS dialog.
        if (order.tdsAmount.compareTo(BigDecimal.ZERO) > 0 || settings.enableTds) {
            final View itemView = inflater.inflate(R.layout.society_payment_item_total_entry, particularsLayout, false);
            TextView amountView = (TextView) itemView.findViewById(R.id.amount);
            TextView itemLabel = (TextView) itemView.findViewById(android.R.id.text1);
            totalValue = totalValue.setScale(2, RoundingMode.HALF_UP);
            amountView.setText(DialogUtils.formatAmount(order.tdsAmount.negate()));
            String labelText;
            if (order.tdsName != null && !order.tdsName.isEmpty()) {
                labelText = "TDS " + order.tdsName;
            } else {
                labelText = "TDS";
            }

            itemLabel.setText(labelText);
            itemLabel.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            itemView.setOnClickListener(this::onTdsClicked);
            particularsLayout.addView(itemView);
            totalValue = totalValue.subtract(order.tdsAmount);
        }

        // Net amount
        if (totalValue.compareTo(BigDecimal.ZERO) > 0) {
            // Reached only when the net value after TDS is positive. A zero or negative net value
            // draws no total row.
            final View totalView = inflater.inflate(R.layout.society_payment_item_total_entry, particularsLayout, false);
            TextView amountLabel = (TextView) totalView.findViewById(R.id.amount);
            totalValue = totalValue.setScale(2, RoundingMode.HALF_UP);
            amountLabel.setText(DialogUtils.formatAmount(totalValue));
            particularsLayout.addView(totalView);
        }
    }

    /**
     * Rebuilds one row per payment and captures each row's position for editPayment. Saved
     * payments (id above 0) get a voucher button and a voucher number. Unsaved ones are drawn in
     * the error colour and marked as not saved until the order is saved.
     */
    private void renderPayments() {
        LayoutInflater inflater = getLayoutInflater();
        paymentsLayout.removeAllViews();

        int pos = 0;
        for (final PaymentDetails payment : order.payments) {
            final View itemView = inflater.inflate(R.layout.purchase_order_payment, paymentsLayout, false);
            TextView paymentMode = (TextView) itemView.findViewById(R.id.paymentMode);
            TextView paymentDate = (TextView) itemView.findViewById(R.id.paidOn);
            TextView amount = (TextView) itemView.findViewById(R.id.amount);
            TextView referenceNo = (TextView) itemView.findViewById(R.id.referenceNo);
            TextView receiptNo = (TextView) itemView.findViewById(R.id.receiptNo);
            TextView label1 = (TextView) itemView.findViewById(R.id.label1);
            Button printVoucher = (Button) itemView.findViewById(android.R.id.button1);
            // The tag lets downloadPaymentVoucher find the payment from the clicked button.
            printVoucher.setTag(payment);
            if (payment.receiptNo != null && !payment.receiptNo.isEmpty()) {
                receiptNo.setText("Receipt No: " + payment.receiptNo);
            } else {
                receiptNo.setVisibility(View.GONE);
            }
            if (payment.id > 0) {
                if (payment.voucherNo != null) {
                    label1.setText("Voucher No: " + payment.voucherNo);
                } else {
                    label1.setVisibility(View.GONE);
                }
                printVoucher.setOnClickListener(this::downloadPaymentVoucher);
            } else {
                printVoucher.setVisibility(View.GONE);
                label1.setText("** Not Saved **");
                int errorColor = ContextCompat.getColor(this, R.color.errorColor);
                paymentMode.setTextColor(errorColor);
                paymentDate.setTextColor(errorColor);
                amount.setTextColor(errorColor);
                referenceNo.setTextColor(errorColor);
                receiptNo.setTextColor(errorColor);
                label1.setTextColor(Color.BLACK);
            }
            amount.setText(NumberFormat.getInstance().format(payment.amount.doubleValue()));
            paymentDate.setText("Paid on: " + DateUtils2.dateFormat.format(payment.paidOn));


            // Cash payments show a ledger only when societyBankId is positive, while accounts
            // adjustments always look the ledger up. Both read ledgersById, which loadLedgers
            // fills before loadOrder runs.
            switch (payment.paymentMode) {
                case Cash:
                    paymentMode.setText("Mode: Cash");
                    if (payment.societyBankId > 0) {
                        Ledger ledger = ledgersById.get(payment.societyBankId);
                        referenceNo.setText("Ledger: " + ledger.name);
                    } else {
                        referenceNo.setVisibility(View.GONE);
                    }

                    break;
                case BankTransfer:
                    paymentMode.setText("Mode: NEFT/IMPS");
                    referenceNo.setText("Transaction No.: " + payment.referenceNo);
                    break;
                case Cheque:
                    paymentMode.setText("Mode: Cheque");
                    referenceNo.setText("Cheque No.: " + payment.referenceNo);
                    break;
                case Ledger:
                    paymentMode.setText("Accounts Adjustment");
                    Ledger ledger = ledgersById.get(payment.societyBankId);
                    referenceNo.setText("Ledger: " + ledger.name);
                    break;
                default:
                    paymentMode.setText("Mode: Other");
                    referenceNo.setVisibility(View.GONE);
                    break;
            }
            paymentsLayout.addView(itemView);

            final int currentPos = pos;
            itemView.setOnClickListener(view -> editPayment(currentPos, payment, view));

            pos++;

        }
    }

    /**
     * Uploads every queued file into the cache directory and counts down from the queue size.
     * Unreadable files show an error and count down at once without sending a request. The
     * response that brings the count to zero decides the outcome: a success submits the order with
     * the directory id, and an error shows its message. With three files, for example, submitOrder
     * runs only after the third response arrives, and only if that response succeeded.
     */
    private void uploadAttachments(final boolean keepOpen, ContentResolver resolver, final long directoryId, final String message) {
        pendingUploadCount.set(uploadQueue.size());
        FileCacheService uploader = initState().retrofit.create(FileCacheService.class);
        InputStream input;

        for (final DocumentUpload doc : uploadQueue) {
            try {
                input = resolver.openInputStream(doc.fileUri);
            } catch (FileNotFoundException ex) {
                errorReporter.showError("Cannot read the file: " + doc.mimeType);
                pendingUploadCount.decrementAndGet();
                continue;
            }

            if (input == null) {
                errorReporter.showError("Cannot read the file: " + doc.mimeType);
                pendingUploadCount.decrementAndGet();
                continue;
            }

            Call<FileInfo> call = uploader.uploadAttachment(directoryId, FileUtils.streamPart(doc.mimeType, input, doc.fileName));
            // This final copy lets each callback close the stream of its own file, whichever way
            // the upload ends.
            final InputStream stream = input;

            new ApiCallback<FileInfo>(call, initState(), this) {
                @Override
                public void onError(int status, String message) {
                    try {
                        stream.close();
                    } catch (Exception ex) {
                    }
                    if (pendingUploadCount.decrementAndGet() == 0) {
                        errorReporter.showError(message);
                    }
                }

                @Override
                public void onSuccess(FileInfo resp) {
                    try {
                        stream.close();
                    } catch (Exception ex) {
                    }

                    if (pendingUploadCount.decrementAndGet() == 0) {
                        submitOrder(keepOpen, directoryId, message);
                    }
                }
            };

        }
    }

    /**
     * Saves edits at once only for orders that already exist on the server. A new order keeps its
     * changes in memory until the save menu action.
     */
    private void notifyExpenseSaved() {
        if (order.id > 0) {
            saveOrder(true, "Success: Expense Details Saved");
        }
    }

    /**
     * Checks that there is at least one item and that payments do not exceed the items' total less
     * TDS, then queues locally picked files. Example: items totalling 1180 with TDS 20 allow
     * payments up to 1160, and 1200 is rejected. With files queued, it first asks the server for a
     * file cache id and uploads into that directory; otherwise it submits with directory id 0.
     */
    private void saveOrder(final boolean keepOpen, final String message) {
        if (order.items.isEmpty()) {
            errorReporter.showError("Please add at-least one purchase item");
            return;
        }

        BigDecimal total = BigDecimal.ZERO, paidAmount = BigDecimal.ZERO;
        for (SocietyBillItem item : order.items) {
            total = total.add(item.amount).add(item.igst).add(item.sgst).add(item.cgst);
        }
        if (order.tdsAmount != null) {
            total = total.subtract(order.tdsAmount);
        }

        for (PaymentDetails payment : order.payments) {
            paidAmount = paidAmount.add(payment.amount);
        }

        if (paidAmount.compareTo(total) > 0) {
            errorReporter.showError("Total payment amount should not exceed total item amount.");
            return;
        }

        // Only attachments with a local URI are uploaded. Entries loaded from the server carry
        // just a document and are skipped.
        uploadQueue = new ArrayList<>();
        if (attachments != null && !attachments.isEmpty()) {
            for (DocumentUpload doc : attachments) {
                if (doc.fileUri != null) {
                    uploadQueue.add(doc);
                }
            }
        }
        if (uploadQueue.size() > 0) {
            Retrofit retrofit = initState().retrofit;
            FileCacheService fileCache = retrofit.create(FileCacheService.class);

            Call<Long> call = fileCache.createFileCache();

            new ApiCallback<Long>(call, initState(), this) {
                @Override
                public void onError(int status, String message) {
                    errorReporter.showError(message);
                }

                @Override
                public void onSuccess(Long id) {
                    ContentResolver resolver = getActivity().getContentResolver();
                    uploadAttachments(keepOpen, resolver, id, message);
                }
            };
            return;
        }

        submitOrder(keepOpen, 0, message);
    }

    /**
     * Draws vendor, items and payments for a new or loaded order. The callers handle attachments,
     * approvals and menu items.
     */
    private void setOrder(ExpenseOrder expense) {
        order = expense;
        renderVendorDetails();
        renderItems();
        renderPayments();
        if (order.type == 1) {
            setTitle("Salary");
        }
    }

    /**
     * Does nothing for status 6. The approval form is offered only to users with the approve
     * permission who have not yet voted, when the order is in status 0 and either self approval is
     * allowed or another user added the order. Users who already voted get the edit-approval menu
     * item, with their earlier choice preselected.
     */
    private void renderApprovals() {
        if (order.status == 6) {
            return;
        }

        if ((settings.expenseApproval > 0 || order.status == 0)
                && SessionHelper.getPermissions(this, societyId).permissions.canApproveExpenses()) {
            // The current user's vote is found by matching the session user's id against each
            // approver's userId.
            long userId = SessionHelper.loadUser(this).id;
            ExpenseApprover myApproval = null;
            for (ExpenseApprover item : order.approvers) {
                if (item.userId == userId) {
                    myApproval = item;
                    break;
                }
            }
            if (myApproval == null) { // Not approved so far
                boolean isMyPurchase = order.addedBy == PermissionCache.currentUserId;

                if (order.status == 0 && (settings.selfExpense || !isMyPurchase)) {
                    approvalForm.setVisibility(View.VISIBLE);
                }
            } else {
                optionsMenu.findItem(R.id.action_edit_approval).setVisible(true);

                if (myApproval.approved) {
                    approveRadio.setChecked(true);
                } else {
                    rejectRadio.setChecked(true);
                }
            }
        }


        // With no votes yet, a yellow Pending Approval line appears only when approvals are
        // configured and the order is in status 0; otherwise the status area is hidden.
        if (order.approvers.isEmpty()) {
            if (settings.expenseApproval > 0 && order.status == 0) {
                approvalStatusLayout.setVisibility(View.VISIBLE);
                approvalStatusLayout.setBackgroundResource(R.drawable.rounded_corner_yellow);
                TextView textView = new TextView(this);
                textView.setText("Pending Approval");
                approvalStatusLayout.addView(textView);

            } else {
                approvalStatusLayout.setVisibility(View.GONE);
            }
            return;
        }

        int approvalColor;
        approvalStatusLayout.setVisibility(View.VISIBLE);
        // The background colour follows the order status: 0 and 2 are yellow, 3 is red, and any
        // other status is green.
        switch (order.status) {
            case 0:
            case 2:
                approvalColor = R.drawable.rounded_corner_yellow;
                break;
            case 3:
                approvalColor = R.drawable.rounded_corner_red;
                break;
            default:
                approvalColor = R.drawable.rounded_corner_green;
                break;
        }
        approvalStatusLayout.setBackgroundResource(approvalColor);
        int approved = 0, rejected = 0;
        for (ExpenseApprover approver : order.approvers) {
            String userApproval;
            if (approver.approved) {
                userApproval = "APPROVED by " + approver.userName;
                approved++;
            } else {
                userApproval = "REJECTED by " + approver.userName;
                rejected++;
            }
            if (approver.comment != null && !approver.comment.isEmpty()) {
                userApproval += " [" + approver.comment + "]";
            }
            TextView textView = new TextView(this);
            textView.setText(userApproval);
            approvalStatusLayout.addView(textView);
        }

        // Example summary: one approval of two required plus one rejection gives "(1 Approved of
        // 2)", then "(1 Rejected)" on the next line. The "of" part is dropped once approvals reach
        // the configured count.
        String summary = "";
        if (approved > 0) {
            summary = "(" + approved + " Approved";
            if (approved < settings.expenseApproval) {
                summary += " of " + settings.expenseApproval;
            }
            summary += ")";
        }

        if (rejected > 0) {
            if (!summary.isEmpty()) {
                summary += "\n";
            }
            summary += "(" + rejected + " Rejected)";
        }

        TextView textView = new TextView(this);
        textView.setText(summary);
        approvalStatusLayout.addView(textView);
    }

    /**
     * Shows a Not Set placeholder for a null or empty invoice number or PAN.
     */
    private void renderInvoiceDetails() {
        if (order.invoiceNo != null && !order.invoiceNo.isEmpty()) {
            invoiceNumberView.setText("Invoice Number: " + order.invoiceNo);
        } else {
            invoiceNumberView.setText("Invoice Number: <Not Set>");
        }

        if (order.vendorPan != null && !order.vendorPan.isEmpty()) {
            panView.setText("Vendor PAN: " + order.vendorPan);
        } else {
            panView.setText("Vendor PAN: <Not Set>");
        }
    }

    /**
     * vendorAddress must not be null here because isEmpty is called on it directly. loadOrder sets
     * it to an empty string for new orders, and the vendor and staff handlers always assign it.
     * This method also draws the invoice number and PAN and registers their click listeners.
     */
    private void renderVendorDetails() {
        String details = order.vendor;
        if (!order.vendorAddress.isEmpty()) {
            details += "\n" + order.vendorAddress;
        }
        if (order.vendorGstin != null && !order.vendorGstin.isEmpty()) {
            details += "\nGSTIN: " + order.vendorGstin;
        }
        vendorView.setText(details);
        renderInvoiceDetails();
        invoiceNumberView.setOnClickListener(this);
        panView.setOnClickListener(this);
        if (order.invoiceDate != null) {
            invoiceDateView.setText("Invoice Date: " + DateUtils2.dateFormat.format(order.invoiceDate));
        }
    }

    /**
     * The dialog calls loadHistory with its own callback when it needs the entries.
     */
    private void showBillHistory() {
        HistoryDialog dialog = HistoryDialog.newInstance(callback -> loadHistory(callback));

        dialog.show(getSupportFragmentManager(), "billHistory");
    }

    /**
     * Opens the ledger entries screen for this order, identified by the society and order ids.
     */
    private void openLedgerEntries() {
        Intent intent = new Intent(this, ViewPaymentLedgerEntriesActivity.class);
        intent.putExtra("societyId", societyId);
        intent.putExtra("orderId", orderId);
        startActivity(intent);
    }

    /**
     * Does nothing before an order exists. Position -1 tells updateItem to append the new item.
     */
    private void addNewItem() {
        if (order == null) {
            return;
        }
        BillItemDialog dialog = BillItemDialog.newInstance(-1, createDefaultItem(), !settings.enableGst);
        dialog.show(getSupportFragmentManager(), "editItem");
    }

    /**
     * With a TDS configuration set, the server computes name, rate and amount, and saveTds stores
     * them and redraws. Otherwise a manual rate above zero is applied to the summed base amounts,
     * rounding half up at the scale of the product; for example, a rate of 2 on 1000 gives 20 if
     * DialogUtils.hundred holds 100. The local paths end in renderItems, and the server path
     * redraws through saveTds only on success.
     */
    private void recomputeTds() {
        if (order.tdsConfigId > 0) {
            requestComputation(order.tdsConfigId, new TaskCallback<TdsComputation>() {
                @Override
                protected void onWarn(int status, String message) {
                    errorReporter.showError(message);
                }

                @Override
                protected void onSuccess(TdsComputation result) {
                    saveTds(order.tdsConfigId, result.tdsName, result.tdsCurrent, result.tdsPayable);

                }
            });
            return;
        }

        //Manual entry
        if (order.tds != null && order.tds.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal amount = sumItemAmounts();
            // A zero base clears the TDS amount instead of dividing.
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                order.tdsAmount = BigDecimal.ZERO;
            } else {
                order.tdsAmount = order.tds.multiply(amount).divide(DialogUtils.hundred, RoundingMode.HALF_UP);
            }
            renderItems();
            return;
        }
        renderItems();
    }

    private void downloadDocument(SocietyDocument document) {
        String url = "/rest/societies/" + societyId + "/documents/" + document.id + "/attachment";
        DialogUtils.downloadFile(getActivity(), initState(), errorReporter, url, document.fileName, document.description);
    }

    private void downloadPurchaseOrderSlip() {
        String url = "/rest/societies/" + societyId + "/purchase/orders/" + orderId + "/slip";
        DialogUtils.downloadFile(getActivity(), initState(), errorReporter, url, "PurchaseOrder_" + orderId + ".pdf", "Purchase Order");
    }

    /**
     * Creates the order when its id is 0 or less and updates it otherwise, sending the file cache
     * directory id, which is 0 when nothing was uploaded. On success it broadcasts code 11 on the
     * local action channel and remembers the first item's amount of a salary order per staff
     * member. It then either closes the screen or swaps in the server's order and reloads the
     * attachments.
     */
    private void submitOrder(final boolean keepOpen, final long directoryId, final String message) {
        SocietyApi api = initState().retrofit.create(SocietyApi.class);
        Call<ExpenseOrder> call;
        if (order.id <= 0) {

            call = api.createOrder(societyId, order, directoryId);
        } else {
            call = api.updateOrder(societyId, order, directoryId);
        }
        new ApiCallback<ExpenseOrder>(call, initState(), this) {
            @Override
            public void onError(int status, String message) {
                errorReporter.showError(message);
            }

            @Override
            public void onSuccess(ExpenseOrder result) {
                Intent intent = new Intent("action");
                intent.putExtra("code", 11);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                if (result.type == 1 && result.vendorId > 0) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ExpenseOrderActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();
                    NumberFormat format = NumberFormat.getInstance();
                    // Stored as a locale-formatted string. createDefaultItem parses it back with
                    // DialogUtils.parseAmount.
                    String amount = format.format(result.items.get(0).amount.doubleValue());
                    editor.putString("salary_" + result.vendorId, amount);
                    editor.apply();
                }
                Toast.makeText(ExpenseOrderActivity.this, message, Toast.LENGTH_SHORT).show();

                if (keepOpen) {
                    order = result;
                    // Local entries are cleared and the list is rebuilt from the server, because
                    // uploaded files now belong to the stored order.
                    attachments.clear();
                    uploadQueue.clear();
                    loadAttachments();
                    renderPayments();
                    renderItems();
                } else {
                    finish();
                }
            }
        };
    }

    /**
     * Uses the same permission handshake as openAttachment, with a flag instead of a parked
     * attachment.
     */
    private void downloadOrderPdf() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    FILE_WRITE_PERMISSION_REQUEST);
            pendingSlipDownload = true;
            return;
        }

        downloadPurchaseOrderSlip();
    }

    /**
     * Passes the current TDS configuration, rate and amount, the base amount sum without GST, and
     * the last taxablePrevious. The dialog answers through saveTds and can ask for a server figure
     * through requestComputation.
     */
    private void editTds() {
        BigDecimal sum = sumItemAmounts();
        TdsDialogFragment dialog = TdsDialogFragment.newInstance(societyId, order.id,
                order.tdsConfigId, vendorTdsType, order.tds, sum, taxablePrevious, order.tdsAmount, this);
        dialog.show(getSupportFragmentManager(), "editTds");
    }

    /**
     * Builds a prefilled item only for the first item of an order; for later items it returns null
     * and the dialog gets no template. The amount starts at a formatted zero. For a salary order
     * with a staff member, it starts at the amount remembered from that member's last saved
     * salary. Narration and debit-ledger defaults come from the launching intent.
     */
    private SocietyBillItem createDefaultItem() {
        if (!order.items.isEmpty()) {
            return null;
        }
        long lastName = 0;
        NumberFormat numberFormat = NumberFormat.getInstance();
        String lastAmount = numberFormat.format(lastName);
        if (order.type == 1 && order.vendorId > 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String salaryKey = "salary_" + order.vendorId;
            lastAmount = preferences.getString(salaryKey, lastAmount);
        }

        SocietyBillItem ipage = new SocietyBillItem();
        ipage.cgst = ipage.sgst = ipage.igst = BigDecimal.ZERO;
        ipage.amount = DialogUtils.parseAmount(lastAmount);
        Intent intent = getIntent();
        String narration = intent.getStringExtra("narration");
        if (narration != null) {
            ipage.description = narration;
        }

        String debitDefault = intent.getStringExtra("debitDefault");
        if (debitDefault != null) {
            // LedgerType.valueOf throws for a name that matches no constant. The loop has no
            // break, so the last expense ledger of that type wins. With no match, the default
            // ledger found in loadLedgers is used.
            LedgerType type = LedgerType.valueOf(debitDefault);
            for (Ledger ledger : expenseLedgers) {
                if (ledger.type == type) {
                    ipage.ledgerId = ledger.id;
                }
            }
        }
        if (ipage.ledgerId <= 0) {
            ipage.ledgerId = defaultLedgerId;
        }

        return ipage;
    }

    /**
     * Sums base amounts only, without GST. This is the figure used by manual TDS and the TDS
     * dialog.
     */
    private BigDecimal sumItemAmounts() {
        BigDecimal sum = BigDecimal.ZERO;
        for (SocietyBillItem item : order.items) {
            sum = sum.add(item.amount);
        }
        return sum;
    }

    /**
     * Lists the GST parts that are above zero, separated by two spaces, for example "CGST: 90
     * SGST: 90". An item with no GST hides the extra line.
     */
    private View createItemView(int position, BigDecimal itemTotal, SocietyBillItem item, LayoutInflater inflater) {
        final View itemView = inflater.inflate(R.layout.purchase_order_item, particularsLayout, false);
        TextView serialNo = (TextView) itemView.findViewById(R.id.serialNo);
        TextView itemAmount = (TextView) itemView.findViewById(R.id.description);
        TextView amountView = (TextView) itemView.findViewById(R.id.amount);
        TextView itemExtra = (TextView) itemView.findViewById(R.id.extraInfo);
        serialNo.setText(position + ".");
        itemAmount.setText(item.description);
        amountView.setText(DialogUtils.formatAmount(itemTotal));
        String extraInfo = "";
        if (item.cgst.compareTo(BigDecimal.ZERO) > 0) {
            NumberFormat format = NumberFormat.getInstance();
            extraInfo = "CGST: " + format.format(item.cgst.doubleValue());
        }

        if (item.sgst.compareTo(BigDecimal.ZERO) > 0) {
            NumberFormat format = NumberFormat.getInstance();
            if (!extraInfo.isEmpty()) {
                extraInfo += "  ";
            }
            extraInfo += "SGST: " + format.format(item.sgst.doubleValue());
        }


        if (item.igst.compareTo(BigDecimal.ZERO) > 0) {
            NumberFormat format = NumberFormat.getInstance();
            if (!extraInfo.isEmpty()) {
                extraInfo += "  ";
            }
            extraInfo += "IGST: " + format.format(item.igst.doubleValue());
        }

        if (extraInfo.isEmpty()) {
            itemExtra.setVisibility(View.GONE);
        } else {
            itemExtra.setVisibility(View.VISIBLE);
            itemExtra.setText(extraInfo);
        }
        return itemView;
    }

    /**
     * An order id of 0 or less starts a blank order with status 5, today's invoice date and empty
     * vendor strings, which renderVendorDetails relies on, and then opens the vendor or staff
     * picker at once. Otherwise the order is fetched; after it is drawn, its attachments,
     * approvals and menu items are loaded or updated.
     */
    private void loadOrder() {
        if (orderId <= 0) {
            order = new ExpenseOrder();
            order.items = new ArrayList<>();
            order.payments = new ArrayList<>();
            order.attachments = new ArrayList<>();
            order.invoiceDate = new Date();
            order.status = 5;
            order.societyId = societyId;
            order.invoiceNo = "";
            order.vendorGstin = "";
            order.vendorAddress = "";
            order.vendor = "";
            order.type = orderType;
            setOrder(order);
            pickVendor();
            return;
        }
        Retrofit retrofit = initState().retrofit;
        SocietyApi api = retrofit.create(SocietyApi.class);
        Call<ExpenseOrder> call = api.getOrder(societyId, orderId);
        new ApiCallback<ExpenseOrder>(call, initState(), this) {
            @Override
            public void onError(int status, String message) {
                errorReporter.showError(message);
            }

            @Override
            public void onSuccess(ExpenseOrder result) {
                // orderType is taken from the server's order so that the picker and the menu match
                // the stored order rather than the intent.
                orderType = result.type;
                setOrder(result);
                loadAttachments();
                renderApprovals();
                if (optionsMenu != null) {
                    updateMenuItems();
                }
            }
        };
    }

    /**
     * Treats the argument as a position in bankAccounts, the same order as bankAccountNames.
     */
    @Override
    public SocietyBankAccount getBankAccount(int ledgerId) {
        return bankAccounts.get(ledgerId);
    }

    /**
     * A negative position appends a new item; otherwise the item at pos is replaced. When the
     * first item arrives with TDS enabled and neither a configuration nor a manual rate is set,
     * the TDS configurations are fetched and the first suitable one is attached. Meanwhile the
     * synchronous renderItems below takes the manual path, and the later recomputeTds applies the
     * chosen configuration.
     */
    @Override
    public void updateItem(int pos, SocietyBillItem item) {
        itemsChanged = true;
        if (pos < 0) {
            order.items.add(item);

            if (order.items.size() == 1 && settings.enableTds && order.tdsConfigId <= 0 && (order.tds == null || order.tds.compareTo(BigDecimal.ZERO) <= 0)) {
                // Will auto compute for first item
                Retrofit retrofit = initState().retrofit;
                SocietyApi api = retrofit.create(SocietyApi.class);
                Call<List<TdsConfig>> call = api.listTdsConfigs(societyId);
                new ApiCallback<List<TdsConfig>>(call, initState(), this) {
                    @Override
                    public void onError(int status, String message) {
                        errorReporter.showError(message);
                    }

                    @Override
                    public void onSuccess(List<TdsConfig> result) {
                        for (TdsConfig config : result) {
                            // With no vendor TDS type, the first configuration is taken. Otherwise
                            // it is the first whose vendorType is 0 or equals the vendor's type.
                            // If none qualifies, recomputeTds still runs without a configuration.
                            boolean select = vendorTdsType <= 0;

                            if (!select) {
                                select = config.vendorType == 0 || config.vendorType == vendorTdsType;
                            }

                            if (select) {
                                order.tdsConfigId = config.id;
                                order.tdsName = config.name;
                                break;
                            }
                        }
                        recomputeTds();
                    }
                };


            }
        } else {
            order.items.set(pos, item);
        }
        renderItems();
        notifyExpenseSaved();
    }

    /**
     * Called by the TDS dialog and by recomputeTds. itemsChanged is already clear by then, so
     * renderItems draws immediately.
     */
    @Override
    public void saveTds(long tdsId, String name, BigDecimal rate, BigDecimal amount) {
        order.tdsConfigId = tdsId;
        order.tdsName = name;
        order.tds = rate;
        order.tdsAmount = amount;
        renderItems();
        notifyExpenseSaved();
    }

    @Override
    public List<String> getCashAccountNames() {
        return cashLedgerNames;
    }

    @Override
    public List<Ledger> getCashLedgers() {
        return cashLedgers;
    }

    @Override
    public Ledger ledgerAt(int position) {
        return expenseLedgers.get(position);
    }

    /**
     * Returns 0 when the id is not found, which is the same result as a match on the first ledger.
     * indexOfBank and indexOfCashLedger behave the same way.
     */
    @Override
    public int positionOfLedger(long ledgerId) {
        int pos = 0;
        for (Ledger page : expenseLedgers) {
            if (page.id == ledgerId) {
                return pos;
            }
            pos++;
        }
        return 0;
    }

    /**
     * Removes by position; the item argument is not used. Setting itemsChanged makes renderItems
     * recompute TDS for the remaining items.
     */
    @Override
    public void deleteItem(int pos, SocietyBillItem item) {
        order.items.remove(pos);
        itemsChanged = true;
        renderItems();
        notifyExpenseSaved();
    }

    @Override
    public int indexOfBank(long bankId) {
        int pos = 0;
        for (SocietyBankAccount account : bankAccounts) {
            if (account.id == bankId) {
                return pos;
            }
            pos++;
        }
        return 0;
    }

    /**
     * When save is true, the vendor is created on the server and the returned record, with its
     * server id, is applied. Otherwise the unsaved vendor is applied directly with its default id.
     * City and state are empty strings, so the address join in onVendorSelected does not insert
     * the text "null".
     */
    @Override
    public void onVendorSaved(String vendorName, String vendorAddress, boolean save) {
        final Vendor vendor = new Vendor();
        vendor.societyId = societyId;
        vendor.mgmtOnly = true;
        vendor.name = vendorName;
        vendor.address = vendorAddress;
        vendor.city = "";
        vendor.state = "";
        vendor.payableId = -1;

        if (save) {
            Retrofit retrofit = initState().retrofit;
            VendorService service = retrofit.create(VendorService.class);
            Call<Vendor> call = service.addVendor(societyId, vendor);
            new ApiCallback<Vendor>(call, initState(), this) {
                @Override
                public void onError(int status, String message) {
                    errorReporter.showError(message);
                }

                @Override
                public void onSuccess(Vendor result) {
                    onVendorSelected(result);
                }
            };
            return;
        }

        onVendorSelected(vendor);
    }

    /**
     * Vendor and staff results arrive as broadcasts and are applied one second later through a
     * handler on the main looper.
     */
    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        if (code == NEW_VENDOR_REQUEST) {
            new Handler(getMainLooper()).postDelayed(() -> postVendorResult(intent), 1000);
        } else if (code == NEW_STAFF_REQUEST) {
            new Handler(getMainLooper()).postDelayed(() -> postStaffResult(intent), 1000);
        }
    }

    /**
     * Collects URIs from the multi-file picker or the single cropped image and turns each into a
     * local attachment. For an existing order it saves straight away so that the files are
     * uploaded. A crop error shows its message, and a cancelled crop adds nothing.
     */
    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent intent) {
        List<Uri> fileUris = null;
        if (requestCode == FILE_PICKER_REQUEST && intent != null) {
            fileUris = FilePicker.getUrisFromIntent(intent);
        } else if (requestCode == IMAGE_PICKER_REQUEST) {
            CropImageView.CropResult activityResult = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {
                Uri resultUri = activityResult.getUri();
                fileUris = new ArrayList<>();
                fileUris.add(resultUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE && activityResult != null) {
                Exception error = activityResult.getError();
                errorReporter.showError(error.getMessage());
            }
        }

        if (fileUris != null) {
            ContentResolver resolver = getActivity().getContentResolver();
            ContentAccess apiService = getApiService();
            for (Uri uri : fileUris) {
                PendingUpload upload = FilePicker.queryFileInfo(resolver, apiService, uri);

                if (upload == null) {
                    errorReporter.showError("Cannot get file details");
                    continue;
                }

                DocumentUpload doc = new DocumentUpload();
                // These assignments put the display name in mimeType and the content type in
                // fileName, the same as loadAttachments. Rendering and uploadAttachments read the
                // fields the same way.
                doc.mimeType = upload.fileName;
                doc.fileName = upload.contentType;
                doc.fileUri = upload.getFileToUpload();
                attachments.add(doc);
            }

            renderAttachments();

            if (order.id > 0) {
                saveOrder(true, "File attached successfully");
            }
        }
    }

    @Override
    public int getDefaultCashIndex() {
        return cashLedgerIndex;
    }

    /**
     * Staff have no TDS vendor type, so vendorTdsType is reset to 0 and any TDS configuration
     * qualifies in updateItem. The first item dialog opens when the order has no items.
     */
    @Override
    public void onStaffSelected(SocietyStaff staff) {
        order.vendor = staff.name;
        order.vendorAddress = staff.address;
        order.vendorId = staff.id;
        vendorTdsType = 0;
        renderVendorDetails();
        if (order.items.isEmpty()) {
            addNewItem();
        }
        notifyExpenseSaved();
    }

    @Override
    public List<String> ledgerNames() {
        return expenseLedgerNames;
    }

    /**
     * A negative position appends the payment; otherwise the payment at pos is replaced. Limits
     * are checked later, when saveOrder runs.
     */
    @Override
    public void savePayment(int pos, PaymentDetails payment) {
        if (pos < 0) {
            order.payments.add(payment);
        } else {
            order.payments.set(pos, payment);
        }
        renderPayments();
        notifyExpenseSaved();
    }

    /**
     * Works on a copy so that the dialog can check a pending edit without changing the order.
     * Example: with payments of 500 and 300, index 1 and an edited amount of 400 give 900, while
     * index -1 would add the payment for 1200.
     */
    @Override
    public BigDecimal getPaidTotalWith(int index, PaymentDetails updatedPayment) {
        BigDecimal totalAmount = BigDecimal.ZERO;

        List<PaymentDetails> payments = new ArrayList<>(order.payments);
        if (updatedPayment != null) {
            if (index < 0) {
                payments.add(updatedPayment);
            } else {
                payments.set(index, updatedPayment);
            }
        }
        for (PaymentDetails item : payments) {
            totalAmount = totalAmount.add(item.amount);
        }
        return totalAmount;
    }

    @Override
    public LongSparseArray<Ledger> getLedgerMap() {
        return ledgersById;
    }

    @Override
    public List<String> getBankAccountNames() {
        return bankAccountNames;

    }

    /**
     * Sends the whole order for computation and keeps taxablePrevious from the answer before
     * passing the result on. Failures go to the caller's warn handler, not to the error reporter.
     */
    @Override
    public void requestComputation(long tdsId, final TaskCallback<TdsComputation> callback) {
        Retrofit retrofit = initState().retrofit;
        SocietyApi api = retrofit.create(SocietyApi.class);
        Call<TdsComputation> call = api.computeTds(societyId, tdsId, order);
        new ApiCallback<TdsComputation>(call, initState(), null) {
            @Override
            public void onError(int status, String message) {
                callback.warn(status, message);
            }

            @Override
            public void onSuccess(TdsComputation result) {
                taxablePrevious = result.taxablePrevious;
                callback.success(result);
            }
        };

    }

    @Override
    public void deletePayment(int pos, PaymentDetails payment) {
        order.payments.remove(pos);
        renderPayments();
        notifyExpenseSaved();
    }

    /**
     * Returns the gross total including GST, not reduced by TDS, unlike the limit that saveOrder
     * checks.
     */
    @Override
    public BigDecimal getInvoiceTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (SocietyBillItem item : order.items) {
            total = total.add(item.amount).add(item.cgst).add(item.sgst).add(item.igst);
        }
        return total;
    }

    /**
     * A single click handler for the views registered in onCreate and renderVendorDetails,
     * dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vendor || id == R.id.editVendor) {
            pickVendor();
        } else if (id == R.id.invoiceDate) {
            if (order == null) {
                return;
            }
            DatePickerFragment datePickerFragment = DatePickerFragment.newInstanceWithTitle("Invoice Date");

            if (order.invoiceDate != null) {
                datePickerFragment.setDate(order.invoiceDate);
            } else {
                datePickerFragment.setDate(new Date());
            }
            datePickerFragment.setDateListener(m -> onInvoiceDateChanged(m));
            datePickerFragment.show(getSupportFragmentManager(), "datePicker");
        } else if (id == R.id.addItemImage || id == R.id.addItemText) {
            addNewItem();
        } else if (id == R.id.addPaymentIcon || id == R.id.addPaymentText) {
            if (order == null) {
                return;
            }
            // The proposed amount is what remains after payments and TDS, never below zero.
            // Example: items of 1180, 500 paid and TDS of 20 give 660. If payments already cover
            // the total, the remainder starts at 0, turns negative after TDS and is clamped to 0.
            BigDecimal total = BigDecimal.ZERO;
            for (SocietyBillItem item : order.items) {
                total = total.add(item.amount).add(item.igst).add(item.sgst).add(item.cgst);
            }

            BigDecimal paidAmount = BigDecimal.ZERO;
            for (PaymentDetails payment : order.payments) {
                paidAmount = paidAmount.add(payment.amount);
            }

            BigDecimal amount = BigDecimal.ZERO;
            if (total.compareTo(paidAmount) > 0) {
                amount = total.subtract(paidAmount);
            }
            if (order.tdsAmount != null) {
                amount = amount.subtract(order.tdsAmount);
            }

            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = BigDecimal.ZERO;
            }


            PaymentDetails paymentDetails = new PaymentDetails();
            paymentDetails.amount = amount;
            paymentDetails.paymentMode = PaymentMode.Cash;
            if (order.invoiceDate != null) {
                paymentDetails.paidOn = order.invoiceDate;
            } else {
                paymentDetails.paidOn = new Date();
            }
            PaymentEditDialog dialog = PaymentEditDialog.newInstance(-1, societyId, paymentDetails);

            dialog.show(getSupportFragmentManager(), "editPayment");
        } else if (id == R.id.addFileIcon || id == R.id.addFileText) {
            // The callback named onXlsChosen starts the crop-image activity, whose result arrives
            // with IMAGE_PICKER_REQUEST. onPdfChosen opens the file picker, asking for read
            // permission first; onRequestPermissionsResult opens the picker once the permission is
            // granted.
            DialogUtils.showAttachTypeDialog(this, "Select Source", new DialogUtils.AttachTypeListener() {
                @Override
                public void onXlsChosen() {
                    CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(ExpenseOrderActivity.this);
                }

                @Override
                public void onPdfChosen() {
                    if (ContextCompat.checkSelfPermission(ExpenseOrderActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ExpenseOrderActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                FILE_READ_PERMISSION_REQUEST);
                        Toast.makeText(ExpenseOrderActivity.this, "Need storage read permissions",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    FilePicker.startFilePicker(ExpenseOrderActivity.this, true);
                }
            });
        } else if (id == R.id.itemsLabel || id == R.id.expandItemsButton) {
            if (order == null) {
                return;
            }
            // Collapsing hides the list and its add controls and shows the item count in the
            // label; expanding restores them. The flag flips after the views change.
            if (itemsExpanded) {
                particularsLayout.setVisibility(View.GONE);
                expandItemsButton.setImageResource(R.drawable.arrow_down);
                itemsLabel.setText(getString(R.string.bill_summary_with_count, order.items.size() + ""));
                addItemIcon.setVisibility(View.GONE);
                addItemText.setVisibility(View.GONE);
            } else {
                particularsLayout.setVisibility(View.VISIBLE);
                expandItemsButton.setImageResource(R.drawable.arrow_up);
                itemsLabel.setText(R.string.bill_summary);
                addItemIcon.setVisibility(View.VISIBLE);
                addItemText.setVisibility(View.VISIBLE);
            }
            itemsExpanded = !itemsExpanded;

        } else if (id == R.id.detailsLabel || id == R.id.expandDetailsButton) {
            if (order == null) {
                return;
            }

            // The same toggle as the items section, applied to payments and showing the payment
            // count.
            if (paymentsExpanded) {
                paymentsLayout.setVisibility(View.GONE);
                expandDetailsButton.setImageResource(R.drawable.arrow_down);
                detailsLabel.setText("Payment Details - " + order.payments.size() + " payment(s)");
                addPaymentIcon.setVisibility(View.GONE);
                addPaymentText.setVisibility(View.GONE);
            } else {
                paymentsLayout.setVisibility(View.VISIBLE);
                expandDetailsButton.setImageResource(R.drawable.arrow_up);
                detailsLabel.setText("Payment Details");
                addPaymentIcon.setVisibility(View.VISIBLE);
                addPaymentText.setVisibility(View.VISIBLE);
            }
            paymentsExpanded = !paymentsExpanded;
        } else if (id == R.id.filesLabel || id == R.id.expandFilesButton) {
            if (order == null) {
                return;
            }

            // The same toggle again for attachments, showing the count from the local attachment
            // list.
            if (filesExpanded) {
                attachmentsLayout.setVisibility(View.GONE);
                expandFilesButton.setImageResource(R.drawable.arrow_down);
                filesLabel.setText("Attachments - " + attachments.size() + " file(s)");
                addFileIcon.setVisibility(View.GONE);
                addFileText.setVisibility(View.GONE);
            } else {
                attachmentsLayout.setVisibility(View.VISIBLE);
                expandFilesButton.setImageResource(R.drawable.arrow_up);
                filesLabel.setText("Attachments");
                addFileIcon.setVisibility(View.VISIBLE);
                addFileText.setVisibility(View.VISIBLE);
            }
            filesExpanded = !filesExpanded;
        } else if (id == R.id.finishApproval) {
            // A rejection needs a comment; an approval may be sent with an empty one.
            String approvalComment = approvalCommentField.getText().toString().trim();
            if (rejecting && approvalComment.isEmpty()) {
                approvalCommentField.requestFocus();
                errorReporter.showError(getString(R.string.reject_comment));
            } else {
                finishApproval(approvalComment);
            }
        } else if (id == R.id.invoiceNumber) {
            // Only updates the in-memory order and redraws. The change reaches the server with the
            // next save.
            DialogUtils.showOptionalTextInputDialog(this, "Invoice Number", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, order.invoiceNo, new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String text) {
                    order.invoiceNo = text;
                    renderInvoiceDetails();
                }

                @Override
                public void onTextCancelled() {
                }
            });
        } else if (id == R.id.pan) {
            DialogUtils.showOptionalTextInputDialog(this, "Vendor PAN", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, order.vendorPan, new DialogUtils.TextInputListener() {
                @Override
                public void onTextEntered(String text) {
                    order.vendorPan = text;
                    renderInvoiceDetails();
                    // A PAN change also reruns TDS, since the computation request sends the whole
                    // order, including vendorPan.
                    recomputeTds();
                }

                @Override
                public void onTextCancelled() {
                }
            });
        }
    }

    /**
     * Registered only on the approve button. An unchecked approve button switches to rejecting
     * mode and the rejected colour; either state enables the finish button.
     */
    private void onApprovalChanged(CompoundButton button, boolean value) {
        if (value) {
            rejecting = false;
            finishApprovalButton.setEnabled(true);
            finishApprovalButton.setBackgroundColor(ContextCompat.getColor(this, R.color.approvedColor));
        } else {
            rejecting = true;
            finishApprovalButton.setEnabled(true);
            finishApprovalButton.setBackgroundColor(ContextCompat.getColor(this, R.color.rejectedColor));
        }
    }

    /**
     * Stores the picked date on the order and redraws the vendor block, which shows the invoice
     * date.
     */
    private void onInvoiceDateChanged(Date date) {
        order.invoiceDate = date;
        renderVendorDetails();
    }

    /**
     * Salary orders (type 1) pick from staff and other orders from vendors. The pickers report
     * back through onStaffSelected or onVendorSelected.
     */
    private void pickVendor() {
        if (order == null) {
            return;
        }
        if (orderType == 1) {
            SocietyStaffPicker.newInstance(societyId, true).show(getSupportFragmentManager(), "editStaff");
            return;
        }

        VendorPickerDialog dialog =
                VendorPickerDialog.newInstance(societyId, order.vendorId, true, order.vendor, order.vendorAddress);
        dialog.show(getSupportFragmentManager(), "editVendor");
    }

    /**
     * Reads the order id, society id, type and hidePayment from the intent; hidePayment hides the
     * whole payment section and its divider. Each later loading step runs only in the previous
     * step's success callback, so settings and ledgers are ready before loadOrder draws anything.
     * An error at any step stops the chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_order);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        orderId = intent.getLongExtra("orderId", 0);
        societyId = intent.getLongExtra("societyId", 0);
        orderType = intent.getIntExtra("type", orderType);
        boolean hidePayment = intent.getBooleanExtra("hidePayment", false);
        vendorView = (TextView) findViewById(R.id.vendor);
        invoiceDateView = (TextView) findViewById(R.id.invoiceDate);
        invoiceNumberView = (TextView) findViewById(R.id.invoiceNumber);
        panView = (TextView) findViewById(R.id.pan);
        approvalCommentField = (EditText) findViewById(R.id.approvalComment);
        approvalForm = findViewById(R.id.approvalForm);
        approveRadio = (RadioButton) findViewById(R.id.radioApproved);
        rejectRadio = (RadioButton) findViewById(R.id.radioRejected);

        finishApprovalButton = (Button) findViewById(R.id.finishApproval);

        itemsLabel = (TextView) findViewById(R.id.itemsLabel);
        expandItemsButton = (ImageView) findViewById(R.id.expandItemsButton);
        particularsLayout = (LinearLayout) findViewById(R.id.particulars);
        addItemIcon = (ImageView) findViewById(R.id.addItemImage);
        addItemText = (TextView) findViewById(R.id.addItemText);

        View divider = findViewById(R.id.listDivider);

        detailsLabel = (TextView) findViewById(R.id.detailsLabel);
        expandDetailsButton = (ImageView) findViewById(R.id.expandDetailsButton);
        paymentsLayout = (LinearLayout) findViewById(R.id.paymentDetails);
        addPaymentIcon = (ImageView) findViewById(R.id.addPaymentIcon);
        addPaymentText = (TextView) findViewById(R.id.addPaymentText);

        if (hidePayment) {
            divider.setVisibility(View.GONE);
            detailsLabel.setVisibility(View.GONE);
            expandDetailsButton.setVisibility(View.GONE);
            paymentsLayout.setVisibility(View.GONE);
            addPaymentIcon.setVisibility(View.GONE);
            addPaymentText.setVisibility(View.GONE);
        }

        filesLabel = (TextView) findViewById(R.id.filesLabel);
        expandFilesButton = (ImageView) findViewById(R.id.expandFilesButton);
        attachmentsLayout = (LinearLayout) findViewById(R.id.attachments);
        addFileIcon = (ImageView) findViewById(R.id.addFileIcon);
        addFileText = (TextView) findViewById(R.id.addFileText);

        approvalStatusLayout = (LinearLayout) findViewById(R.id.approvalStatus);
        attachments = new ArrayList<>();


        vendorView.setOnClickListener(this);
        findViewById(R.id.editVendor).setOnClickListener(this);
        invoiceDateView.setOnClickListener(this);
        addItemIcon.setOnClickListener(this);
        addItemText.setOnClickListener(this);
        addPaymentIcon.setOnClickListener(this);
        addPaymentText.setOnClickListener(this);
        addFileIcon.setOnClickListener(this);
        addFileText.setOnClickListener(this);
        itemsLabel.setOnClickListener(this);
        expandItemsButton.setOnClickListener(this);
        detailsLabel.setOnClickListener(this);
        expandDetailsButton.setOnClickListener(this);
        filesLabel.setOnClickListener(this);
        expandFilesButton.setOnClickListener(this);

        errorReporter = new ErrorHandler(this);
        finishApprovalButton.setOnClickListener(this);
        approveRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onApprovalChanged(buttonView, isChecked));

        // Bill settings first, then bank accounts, ledgers and the order
        SocietyApi service = initState().retrofit.create(SocietyApi.class);
        Call<BillSettings> call = service.getBillSettings(societyId, societyId);
        new ApiCallback<BillSettings>(call, initState(), this) {
            @Override
            public void onError(int status, String message) {
                errorReporter.showError(message);
            }

            @Override
            public void onSuccess(BillSettings result) {
                settings = result;
                loadBankAccounts();
            }
        };
    }

    /**
     * Appends server documents to attachments without clearing the list. submitOrder clears the
     * list first when it reloads.
     */
    private void loadAttachments() {
        Retrofit retrofit = initState().retrofit;
        SocietyApi api = retrofit.create(SocietyApi.class);
        Call<List<SocietyDocument>> call = api.listOrderAttachments(societyId, orderId);

        new ApiCallback<List<SocietyDocument>>(call, initState(), this) {
            @Override
            public void onError(int status, String message) {
                errorReporter.showError(message);
            }

            @Override
            public void onSuccess(List<SocietyDocument> result) {
                for (SocietyDocument doc : result) {
                    DocumentUpload ipage = new DocumentUpload();
                    ipage.document = doc;
                    ipage.fileName = getApiService().resolveContentType(doc.fileName);
                    ipage.mimeType = doc.fileName;
                    attachments.add(ipage);
                }
                renderAttachments();
            }
        };
    }

    /**
     * Skipped if the screen is closing. Expense, fixed asset and reserves ledgers feed the item
     * dialog, and the last one with type code 10 becomes the default ledger. Cash-in-hand ledgers
     * feed the payment dialog, and the position of the last CashAccount among them becomes the
     * default cash index. Every ledger goes into ledgersById for the lookups in renderPayments.
     * loadOrder starts only after this.
     */
    private void loadLedgers() {
        Retrofit retrofit = initState().retrofit;
        AccountingApi api = retrofit.create(AccountingApi.class);

        Call<List<Ledger>> call = api.listLedgers(societyId);
        new ApiCallback<List<Ledger>>(call, initState(), this) {

            @Override
            public void onError(int status, String message) {
                errorReporter.showError(message);
            }

            @Override
            public void onSuccess(List<Ledger> result) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                allLedgers = result;
                expenseLedgerNames = new ArrayList<>();
                expenseLedgers = new ArrayList<>();
                for (Ledger ledger : result) {
                    ledgersById.append(ledger.id, ledger);
                    if (ledger.groupId == WellKnownLedgerGroupIds.DirectExpenses ||
                            ledger.groupId == WellKnownLedgerGroupIds.IndirectExpenses ||
                            ledger.groupId == WellKnownLedgerGroupIds.FixedAssets ||
                            ledger.groupId == WellKnownLedgerGroupIds.ReservesAndSurplus) {
                        if (ledger.typeCode == 10) {
                            defaultLedgerId = ledger.id;
                        }
                        expenseLedgers.add(ledger);
                        expenseLedgerNames.add(ledger.name);
                    } else if (ledger.groupId == WellKnownLedgerGroupIds.CashInHand) {
                        if (ledger.type == LedgerType.CashAccount) {
                            cashLedgerIndex = cashLedgers.size();
                        }
                        cashLedgers.add(ledger);
                        cashLedgerNames.add(ledger.name);
                    }

                }

                loadOrder();
            }
        };

    }

    /**
     * Sends approve or reject according to the approve button, then broadcasts code 11 and closes
     * the screen.
     */
    private void finishApproval(String comment) {
        Retrofit retrofit = initState().retrofit;
        SocietyApi api = retrofit.create(SocietyApi.class);
        Call<ExpenseOrder> call = api.approveOrder(societyId, orderId, approveRadio.isChecked(), comment);

        new ApiCallback<ExpenseOrder>(call, initState(), this) {
            @Override
            public void onError(int status, String message) {
                errorReporter.showError(message);
            }

            @Override
            public void onSuccess(ExpenseOrder result) {
                Intent intent = new Intent("action");
                intent.putExtra("code", 11);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                finish();
            }
        };
    }

    /**
     * Labels are built in the same order as the accounts, so a position in bankAccountNames
     * indexes bankAccounts.
     */
    private void loadBankAccounts() {
        Retrofit retrofit = initState().retrofit;
        AccountingApi accounting = retrofit.create(AccountingApi.class);
        Call<List<SocietyBankAccount>> call = accounting.listBankAccounts(societyId);

        new ApiCallback<List<SocietyBankAccount>>(call, initState(), this) {
            @Override
            public void onError(int status, String message) {
                errorReporter.showError(message);
            }

            @Override
            public void onSuccess(List<SocietyBankAccount> result) {
                bankAccounts = result;
                bankAccountNames = new ArrayList<>();

                for (SocietyBankAccount account : result) {
                    String label = DialogUtils.bankAccountLabel(account);
                    bankAccountNames.add(label);
                }
                loadLedgers();
            }
        };
    }

    /**
     * The delete, ledger and history items show only for an existing order. The order-dependent
     * items wait for updateMenuItems.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_purchase_order, menu);
        optionsMenu = menu;
        if (orderId > 0) {
            menu.findItem(R.id.action_delete).setVisible(true);
            optionsMenu.findItem(R.id.action_ledger).setVisible(true);
            optionsMenu.findItem(R.id.action_history).setVisible(true);
            updateMenuItems();
        }

        return true;
    }

    /**
     * Save closes the screen after success. Cancel, revoke and delete ask for confirmation first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            saveOrder(false, "Success: Expense Details Saved");
            return true;
        } else if (id == R.id.action_cancel) {
            DialogUtils.showMessageDialog(this, "Cancel Expense", getString(R.string.are_you_sure), true,
                    () -> ExpenseOrderActivity.this.cancelOrder());
            return true;
        } else if (id == R.id.action_mark_pending) {
            DialogUtils.showMessageDialog(this, "Revoke Cancellation", getString(R.string.are_you_sure), true,
                    () -> ExpenseOrderActivity.this.revokeCancellation());
            return true;
        } else if (id == R.id.action_history) {
            showBillHistory();
        } else if (id == R.id.action_ledger) {
            openLedgerEntries();
            return true;
        } else if (id == R.id.action_delete) {
            DialogUtils.showMessageDialog(this, "Delete Purchase", "Are you sure you want to delete this Purchase? \n\nThis action cannot be undone.", true,
                    () -> ExpenseOrderActivity.this.deleteOrder());
            return true;
        } else if (id == R.id.action_edit_approval) {
            // Applies the same self-approval rule as renderApprovals.
            if (settings.selfExpense || order.addedBy != PermissionCache.currentUserId) {
                approvalForm.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(this, "Self approval is disabled", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (id == R.id.action_download) {
            downloadOrderPdf();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After write permission is granted, resumes whatever was waiting for it; after read
     * permission is granted, opens the file picker. A denial leaves the pending markers set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == FILE_WRITE_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (pendingAttachment != null) {
                    openAttachment(pendingAttachment);
                    pendingAttachment = null;
                }
                if (pendingSlipDownload) {
                    downloadPurchaseOrderSlip();
                    pendingSlipDownload = false;
                }
            }
            return;
        }
        if (requestCode != FILE_READ_PERMISSION_REQUEST) {
            return;
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FilePicker.startFilePicker(this, true);
        }
    }

    /**
     * Cancelling and revoking are ordinary saves with a changed status. They pass through the same
     * item and payment checks in saveOrder and close the screen on success.
     */
    private void cancelOrder() {
        order.status = 6;
        saveOrder(false, "Purchase is Cancelled successfully");
    }

    private void revokeCancellation() {
        order.status = 0;
        saveOrder(false, "Purchase updated successfully");
    }

    /**
     * On success it broadcasts code 11, like a save, and closes the screen.
     */
    private void deleteOrder() {
        String url = "rest/societies/" + societyId + "/purchase/orders/" + orderId;
        new ApiTask(url, initState(), this) {
            @Override
            protected void onError(int status, String message) {
                errorReporter.showError(message);

            }

            @Override
            protected void onSuccess() {
                Intent intent = new Intent("action");
                intent.putExtra("code", 11);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                finish();
            }
        };
    }

    private void removeAttachment(int pos, View v) {
        confirmRemoveAttachment(pos);
    }

    /**
     * Looks up by the position captured in renderAttachments.
     */
    private void openAttachmentAt(int pos, View v) {
        DocumentUpload upload = attachments.get(pos);
        openAttachment(upload);
    }

    /**
     * Moves the work onto the UI thread because onVendorSelected redraws views.
     */
    private void postVendorResult(Intent intent) {
        runOnUiThread(() -> onVendorPicked(intent));
    }

    private void onVendorPicked(Intent intent) {
        Vendor vendor = (Vendor) intent.getSerializableExtra("vendor");
        onVendorSelected(vendor);
    }

    /**
     * Opens StaffActivity with the society id and mgmtOnly set to true, using request code 37.
     */
    @Override
    public void onAddNewSelected() {
        Intent intent = new Intent(getActivity(), StaffActivity.class);
        intent.putExtra("societyId", societyId);
        intent.putExtra("mgmtOnly", true);
        startActivityForResult(intent, 37);
    }

    /**
     * Moves the work onto the UI thread because onStaffSelected redraws views.
     */
    private void postStaffResult(Intent intent) {
        runOnUiThread(() -> onStaffPicked(intent));
    }

    private void onStaffPicked(Intent intent) {
        SocietyStaff staff = (SocietyStaff) intent.getSerializableExtra("staff");
        onStaffSelected(staff);
    }

    @Override
    public int indexOfCashLedger(long ledgerId) {
        int pos = 0;
        for (Ledger page : cashLedgers) {
            if (page.id == ledgerId) {
                return pos;
            }
            pos++;
        }
        return 0;
    }

    @Override
    public long defaultLedgerId() {
        return defaultLedgerId;
    }

    @Override
    public List<Ledger> getLedgers() {
        return allLedgers;
    }


    /**
     * Address, city and state are joined with newlines into one display string. The PAN and TDS
     * vendor type are taken from the vendor, and the first item dialog opens when the order has no
     * items.
     */
    @Override
    public void onVendorSelected(Vendor vendor) {
        order.vendor = vendor.name;
        order.vendorAddress = vendor.address + "\n" + vendor.city + "\n" + vendor.state;
        order.vendorId = vendor.id;
        order.vendorPan = vendor.panNo;
        vendorTdsType = vendor.tdsType;
        renderVendorDetails();
        renderInvoiceDetails();
        if (order.items.isEmpty()) {
            addNewItem();
        }
        notifyExpenseSaved();
    }

}
