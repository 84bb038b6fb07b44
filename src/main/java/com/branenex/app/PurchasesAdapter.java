/*
 * Turns expense orders into list rows. Each order is precomputed into a PurchaseItem that holds
 * its totals text, status label, marker colour and background, and getView only copies these
 * fields into recycled views. The status colours are static and loaded from resources by the first
 * adapter that is built. The approval setting is read while items are being built, so it must be
 * set before they are created.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.branenex.model.ExpenseApprover;
import com.branenex.model.ExpenseOrder;
import com.branenex.model.PaymentDetails;
import com.branenex.model.SocietyBillItem;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

class PurchasesAdapter extends BaseItemAdapter<PurchasesAdapter.PurchaseItem> {


    @ColorInt
    private static int rejectedColor;
    @ColorInt
    private static int approvedColor;
    @ColorInt
    private static int cancelledColor;
    @ColorInt
    private static int pendingColor;
    private final DateFormat dateFormat;
    private final int rejectedBackground;
    private final int approvedBackground;
    private final int cancelledBackground;
    private final int pendingBackground;
    private boolean approvalEnabled;

    PurchasesAdapter(Activity activity) {
        super(activity);
        // A zero rejectedColor is the sign that the shared colours have not been loaded yet, so
        // later adapters skip the resource lookups.
        if (rejectedColor == 0) {
            rejectedColor = ContextCompat.getColor(activity, R.color.rejectedColor);
            approvedColor = ContextCompat.getColor(activity, R.color.approvedColor);
            cancelledColor = ContextCompat.getColor(activity, R.color.cancelledPaymentTitleBar);
            pendingColor = ContextCompat.getColor(activity, R.color.pendingItem);
        }
        rejectedBackground = R.drawable.rounded_corner_red;
        approvedBackground = R.drawable.rounded_corner_green;
        cancelledBackground = R.drawable.rounded_corner_gray;
        pendingBackground = R.drawable.rounded_corner_yellow;
        dateFormat = SimpleDateFormat.getDateInstance();
    }

    private void addItems(List<PurchaseItem> items, List<ExpenseOrder> orders) {
        for (ExpenseOrder order : orders) {
            // Each item captures the adapter's approvalEnabled at construction, so changing that
            // flag later does not restyle items that already exist.
            items.add(new PurchaseItem(order, this, dateFormat));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PurchaseItem item = getItem(position);
        PurchaseViewHolder viewHolder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.purchases_list_item, parent, false);
            viewHolder = new PurchaseViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PurchaseViewHolder) convertView.getTag();
        }
        viewHolder.statusMarker.setBackgroundColor(item.markerColor);
        viewHolder.titleView.setText(item.order.vendor);
        // Falls back to the slip number when the invoice number is null or empty.
        if (item.order.invoiceNo == null || item.order.invoiceNo.isEmpty()) {
            viewHolder.invoiceView.setText(item.order.slipNo);
        } else {
            viewHolder.invoiceView.setText(item.order.invoiceNo);
        }
        viewHolder.amountView.setText(item.amountText);
        viewHolder.dateView.setText(item.description);
        viewHolder.statusView.setText(item.statusText);
        viewHolder.statusView.setBackgroundResource(item.backgroundRes);
        if (item.secondaryStatus.isEmpty()) {
            viewHolder.secondaryStatusView.setVisibility(View.GONE);
        } else {
            viewHolder.secondaryStatusView.setVisibility(View.VISIBLE);
            viewHolder.secondaryStatusView.setText(item.secondaryStatus);
        }
        if (item.order.attachments.size() > 0) {
            viewHolder.attachmentIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.attachmentIcon.setVisibility(View.GONE);
        }
        if (item.paidText != null) {
            viewHolder.labelView.setVisibility(View.VISIBLE);
            viewHolder.labelView.setText(item.paidText);
        } else {
            viewHolder.labelView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Adds the orders to itemList and then calls refreshList(false).
     */
    void replaceItems(List<ExpenseOrder> orders) {
        addItems(itemList, orders);
        refreshList(false);
    }

    void replaceItemsFiltered(List<ExpenseOrder> orders, boolean enabled) {
        // Set before the items are built, because PurchaseItem reads approvalEnabled in its
        // constructor. This builds a new items list and does not call refreshList.
        approvalEnabled = enabled;
        items = new ArrayList<>();
        addItems(items, orders);
    }


    /**
     * Holds the display values for one order, all computed once in the constructor. Strings
     * default to empty, which is what statuses without a label leave in place.
     */
    static class PurchaseItem {

        String description;
        @ColorInt
        int markerColor;
        String amountText;
        String statusText = "";
        int backgroundRes;
        ExpenseOrder order;
        String secondaryStatus = "";
        String paidText = "";

        PurchaseItem(ExpenseOrder expenseOrder, PurchasesAdapter adapter, DateFormat dateFormat) {
            order = expenseOrder;
            description = DialogUtils.describeBillItems(expenseOrder.items);
            if (expenseOrder.invoiceDate != null) {
                description += ("\nInvoice Date: " + dateFormat.format(expenseOrder.invoiceDate));
            }
            // compute order amount
            BigDecimal amount = BigDecimal.ZERO;
            for (SocietyBillItem item : expenseOrder.items) {
                // Each line adds its amount and all three tax parts; for example 100 + 9 + 9 + 0
                // gives 118 for that line.
                amount = amount.add(item.amount).add(item.cgst).add(item.sgst).add(item.igst);
            }
            // compute total payments
            BigDecimal payments = BigDecimal.ZERO;
            if (!expenseOrder.payments.isEmpty()) {
                // The paid date is taken from the last payment in the list.
                paidText = "Paid: " + dateFormat.format(expenseOrder.payments.get(expenseOrder.payments.size() - 1).paidOn);
                for (PaymentDetails details : expenseOrder.payments) {
                    payments = payments.add(details.amount);
                }
            }

            // A partial or excess payment shows the working: an amount of 118 with 50 paid gives
            // "118 - 50 = 68" (each part passed through formatAmount). No payments, or payments
            // equal to the amount, show only the amount.
            if (payments.compareTo(BigDecimal.ZERO) > 0 && payments.compareTo(amount) != 0) {
                amountText = DialogUtils.formatAmount(amount) + " - " + DialogUtils.formatAmount(payments) +
                        " = " + DialogUtils.formatAmount(amount.subtract(payments));
            } else {
                amountText = DialogUtils.formatAmount(amount);
            }

            switch (expenseOrder.status) {
                case 0:
                case 2:
                    markerColor = pendingColor;
                    statusText = "Pending Approval";
                    backgroundRes = adapter.pendingBackground;

                    int rejects = 0;
                    int accepts = 0;

                    // Any approver whose approved flag is false counts as a rejection, so the
                    // label reads, for example, "Pending Approval, 1 Rejected, 2 Approved".
                    for (ExpenseApprover approver : expenseOrder.approvers) {
                        if (approver.approved) {
                            accepts++;
                        } else {
                            rejects++;
                        }
                    }

                    if (rejects > 0) {
                        statusText += ", " + rejects + " Rejected";
                    }
                    if (accepts > 0) {
                        statusText += ", " + accepts + " Approved";
                    }

                    break;
                case 1:
                    // Without approval enabled, statusText stays empty and the badge is gray,
                    // while the secondary label still reads "Pending Payment".
                    if (adapter.approvalEnabled) {
                        statusText = "Approved";
                        backgroundRes = adapter.approvedBackground;
                        markerColor = approvedColor;
                    } else {
                        backgroundRes = R.drawable.rounded_corner_gray;
                        markerColor = pendingColor;
                    }
                    secondaryStatus = "Pending Payment";
                    break;
                case 3:
                    markerColor = rejectedColor;
                    statusText = "Rejected";
                    backgroundRes = adapter.rejectedBackground;
                    break;
                case 4:
                    markerColor = pendingColor;
                    statusText = "Pending Payment";
                    backgroundRes = adapter.pendingBackground;
                    break;
                case 5:
                    markerColor = approvedColor;
                    statusText = "Paid";
                    backgroundRes = adapter.approvedBackground;
                    break;
                case 6:
                    markerColor = cancelledColor;
                    statusText = "Cancelled";
                    backgroundRes = adapter.cancelledBackground;
                    // A status not listed here leaves markerColor and backgroundRes at 0 and
                    // statusText empty.
                    break;
            }
        }
    }

    private static class PurchaseViewHolder {
        final TextView statusView;
        final TextView amountView;
        final TextView titleView;
        final TextView secondaryStatusView;
        final TextView invoiceView;
        final TextView dateView;
        final View statusMarker;
        final TextView labelView;
        final View attachmentIcon;

        PurchaseViewHolder(View convertView) {
            statusMarker = convertView.findViewById(R.id.statusMarker);
            titleView = convertView.findViewById(R.id.title);
            invoiceView = convertView.findViewById(android.R.id.text1);
            amountView = convertView.findViewById(R.id.billAmount);
            dateView = convertView.findViewById(android.R.id.text2);
            statusView = convertView.findViewById(R.id.statusMessage);
            secondaryStatusView = convertView.findViewById(R.id.statusMessage2);
            labelView = convertView.findViewById(R.id.label1);
            attachmentIcon = convertView.findViewById(R.id.label2);
        }
    }

}
