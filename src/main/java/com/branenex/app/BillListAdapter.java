/*
 * Turns SocietyBill records into BillDraft display rows and binds them to a list. buildRows does
 * all the derivation once per bill: status title, marker colour, paid or due text, a deduction
 * equation, the net amount and the item description, and then optionally sorts. getView only
 * copies those prepared fields into recycled views and wires the call, mail and chat buttons to
 * ApartmentActions. In the drafts, days holds the marker colour, paid holds the overdue flag,
 * status holds the deduction equation and period holds the invoice, receipt or credit note label.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import app.api.BillCalculator;
import app.api.DateUtils2;
import com.branenex.model.Apartment;
import com.branenex.model.PaymentMode;
import com.branenex.model.SocietyBill;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class BillListAdapter extends BaseItemAdapter<BillDraft> {

    /**
     * Decides whether buildRows sorts each batch it produces; it is fixed for the adapter's
     * lifetime.
     */
    private final boolean sorted;
    private final boolean actionsEnabled;
    private final ApartmentActions actionListener;
    private final boolean canManage;
    /**
     * Resolved once from resources and passed into buildRows as the marker colour for status 2.
     */
    private final int pendingColor;

    BillListAdapter(Activity activity, boolean sorted, boolean actionsEnabled, boolean canManage, ApartmentActions actionListener) {
        super(activity);
        this.sorted = sorted;
        this.actionsEnabled = actionsEnabled;
        this.actionListener = actionListener;
        this.canManage = canManage;
        pendingColor = ContextCompat.getColor(activity, R.color.pendingVerification);
    }

    /**
     * Static, so it needs no adapter instance, and its output can be installed through
     * replaceRows. Each bill yields one draft in input order. An apartment id missing from the map
     * leaves reference null and index at BillDraft's default.
     */
    static List<BillDraft> buildRows(Activity activity, List<SocietyBill> bills, LongSparseArray<Apartment> apartments, boolean sorted, int pendingColor) {
        NumberFormat formatter = NumberFormat.getInstance();
        List<BillDraft> result = new ArrayList<>();
        // Captured once so that every unpaid row is checked against the same instant.
        long now = new Date().getTime();
        for (SocietyBill bill : bills) {
            BillDraft adj = new BillDraft();
            adj.bill = bill;
            // Title and description start empty because later steps append with +=, which on a
            // null String would add the text "null".
            adj.title = "";
            adj.description = "";
            Apartment apartment = apartments.get(bill.apartmentId);
            adj.apartment = apartment;
            if (apartment != null) {
                adj.reference = activity.getString(R.string.flat_colon_arg, apartment.shortName);
                adj.index = adj.apartment.order;
            }
            BigDecimal grandTotal = BillCalculator.sumGrossTotals(bill);
            boolean paid = false;
            BigDecimal netTotal;
            // Each status sets a title and an ARGB marker colour in days, and statuses 3, 2 and 7
            // mark the bill paid. netTotal starts as the gross total in every branch. A status not
            // listed here keeps an empty title and an unset colour.
            switch (bill.status) {
                case 3:
                    adj.title = activity.getString(R.string.status_paid);
                    adj.days = 0xff00ff00;
                    paid = true;
                    if (bill.paymentMode == PaymentMode.AdvancePayment) {
                        adj.description = activity.getString(R.string.paid_from_advance_payment);
                    }
                    netTotal = grandTotal;
                    break;
                case 0:
                    adj.title = activity.getString(R.string.pending_payment);
                    adj.days = 0xffffff00;
                    if (adj.paid) {
                        adj.title += " (" + activity.getString(R.string.overdue) + ")";
                    }
                    netTotal = grandTotal;
                    break;
                case 2:
                    adj.days = pendingColor;
                    adj.title = activity.getString(R.string.pending_payment_verification);
                    paid = true;
                    netTotal = grandTotal;
                    break;
                case 4:
                    adj.days = 0xffff0000;
                    adj.title = activity.getString(R.string.status_rejected);
                    if (adj.paid) {
                        adj.title += " (" + activity.getString(R.string.overdue) + ")";
                    }
                    // Rejected bills show verificationComment as the reason.
                    adj.description = activity.getString(R.string.reason_with_colon, bill.verificationComment);
                    netTotal = grandTotal;
                    break;
                case 7:
                    adj.title = "Refund (Credit Note)";
                    adj.days = 0xff0000ff;
                    adj.description = "Original Invoice: " + bill.invoiceNumber;
                    paid = true;
                    netTotal = grandTotal;
                    break;
                case 6:
                    adj.days = 0xff444444;
                    adj.title = activity.getString(R.string.payment_cancelled);
                    netTotal = grandTotal;
                    break;
                default:
                    netTotal = grandTotal;
                    break;
            }
            // Paid rows put the paid-on date into dueDate and the payment mode into note. note is
            // set only here, which is what makes getView show paidInfo.
            if (paid) {
                adj.dueDate = activity.getString(R.string.paid_with_colon, DateUtils2.dateFormat.format(bill.paidOn));
                adj.note = activity.getString(R.string.payment_mode_colon, DialogUtils.paymentModeLabel(activity, bill.paymentMode));
                // For payments not taken from the advance balance, a regular bill subtracts
                // advances and discounts, while an advance bill keeps the gross total. For
                // example, gross 1000 with 200 deducted gives status "1,000 - 200 = " and net 800,
                // with grouping per the default locale.
                if (bill.paymentMode != PaymentMode.AdvancePayment) {
                    if (!bill.advance) {
                        BigDecimal deductions = BillCalculator.sumAdvanceAndDiscounts(bill);
                        if (deductions.compareTo(BigDecimal.ZERO) > 0) {
                            adj.status = formatter.format(grandTotal.doubleValue()) + " - " + NumberFormat.getInstance().format(deductions.doubleValue()) + " = ";
                            netTotal = grandTotal.subtract(deductions);
                        }
                    } else {
                        netTotal = grandTotal;
                    }
                } else {
                    // A bill paid from the advance balance subtracts only manual discounts.
                    BigDecimal advanceDiscount = BillCalculator.sumManualDiscounts(bill);
                    if (advanceDiscount.compareTo(BigDecimal.ZERO) > 0) {
                        adj.status = formatter.format(grandTotal.doubleValue()) + " - " + NumberFormat.getInstance().format(advanceDiscount.doubleValue()) + " = ";
                        netTotal = grandTotal.subtract(advanceDiscount);
                    }
                }
            } else {
                // Unpaid rows subtract any partial payment plus advances and discounts. For
                // example, gross 1500, partial 500 and discount 100 give "1,500 - 600 = " and net
                // 900.
                BigDecimal deductions = BigDecimal.ZERO;
                if (bill.partialAmt != null) {
                    deductions = deductions.add(bill.partialAmt);
                }
                deductions = deductions.add(BillCalculator.sumAdvanceAndDiscounts(bill));
                if (deductions.compareTo(BigDecimal.ZERO) > 0) {
                    adj.status = formatter.format(grandTotal.doubleValue()) + " - " + formatter.format(deductions.doubleValue()) + " = ";
                    netTotal = grandTotal.subtract(deductions);
                } else {
                    netTotal = grandTotal;
                }
                if (bill.dueDate != null) {
                    adj.dueDate = activity.getString(R.string.due_with_colon, DateUtils2.dateFormat.format(bill.dueDate));
                    // Only pending (0) and rejected (4) bills get the overdue flag, which is true
                    // once the due date is before now; getView then shows the amount in red.
                    if ((bill.status == 0) || (bill.status == 4)) {
                        adj.paid = bill.dueDate.getTime() < now;
                    }
                }
            }
            // Separates any status note from the item text appended next.
            if (!adj.description.isEmpty()) {
                adj.description += "\n";
            }
            if (bill.advance) {
                // Advance bills read the first item's discount, so they need at least one item; an
                // empty item list throws here.
                if (adj.bill.items.get(0).discount != null) {
                    netTotal = netTotal.subtract(adj.bill.items.get(0).discount);
                }
                adj.description += DialogUtils.describeBillItems(bill.items);
                // Only a paid advance bill gets a receipt label. Other advance bills keep period
                // null, and getView hides slipNo for them.
                if (bill.status == 3) {
                    adj.period = "Receipt: " + bill.receiptNumber;
                }
            } else {
                // Bills with creatorCode 1 add a month label built from the frequency and due
                // date; the label is skipped when empty.
                if (bill.creatorCode == 1) {
                    String monthLabel = DialogUtils.monthLabel(bill.paymentFrequency, bill.dueDate);
                    if (!monthLabel.isEmpty()) {
                        adj.description += monthLabel + "\n";
                    }
                }
                // Credit notes show the receipt number as the note number; other regular bills
                // show the invoice number.
                if (bill.status == 7) {
                    adj.period = "Credit Note# " + bill.receiptNumber;
                } else {
                    adj.period = "Invoice: " + bill.invoiceNumber;
                }
                adj.description += activity.getString(R.string.bill_against_item, DialogUtils.describeBillItems(bill.items));
            }
            // The amount is formatted only after every deduction, including the advance item
            // discount above.
            adj.amountText = DialogUtils.formatAmount(netTotal);
            result.add(adj);
        }
        if (sorted) {
            sortRows(result);
        }
        return result;
    }

    /**
     * Rows are ordered by the apartment's index, and bills of the same apartment are ordered
     * newest invoice date first. Bills for different apartments that share the same index are
     * ordered by apartment id.
     */
    private static void sortRows(List<BillDraft> rows) {
        // Different apartments are ordered by index, with ties broken by apartment id. Rows of the
        // same apartment compare invoiceDate, which must be non-null.
        Collections.sort(rows, new Comparator<BillDraft>() {
            @Override
            public int compare(BillDraft left, BillDraft right) {
                SocietyBill leftBill = left.bill;
                SocietyBill rightBill = right.bill;
                if (leftBill.apartmentId != rightBill.apartmentId) {
                    int byIndex = Integer.compare(left.index, right.index);
                    return byIndex != 0 ? byIndex : Long.compare(leftBill.apartmentId, rightBill.apartmentId);
                }
                return rightBill.invoiceDate.compareTo(leftBill.invoiceDate);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BillDraft rowDraft = getItem(position);
        BillViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.society_payment_list_item, parent, false);
            holder = new BillViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BillViewHolder) convertView.getTag();
        }
        holder.title.setText(rowDraft.title);
        // dueDate holds either the due text or the paid text. The amount turns red only when the
        // overdue flag is set, and every branch resets the colour because the view may be
        // recycled.
        if (rowDraft.dueDate != null) {
            holder.dueDate.setText(rowDraft.dueDate);
            if (rowDraft.paid) {
                holder.amount.setTextColor(0xffff0000);
            } else {
                holder.amount.setTextColor(0xff000000);
            }
        } else {
            holder.amount.setTextColor(0xff000000);
            holder.dueDate.setText("");
        }
        if (rowDraft.period != null) {
            holder.slipNo.setVisibility(View.VISIBLE);
            holder.slipNo.setText(rowDraft.period);
        } else {
            holder.slipNo.setVisibility(View.GONE);
        }
        holder.flatNo.setText(rowDraft.reference);
        // The deduction equation appears only when buildRows found a positive deduction.
        if (rowDraft.status != null) {
            holder.adjustment.setVisibility(View.VISIBLE);
            holder.adjustment.setText(rowDraft.status);
        } else {
            holder.adjustment.setVisibility(View.GONE);
        }
        holder.amount.setText(rowDraft.amountText);
        holder.statusMarker.setBackgroundColor(rowDraft.days);
        holder.details.setText(rowDraft.description);
        if (rowDraft.note != null) {
            holder.paidInfo.setVisibility(View.VISIBLE);
            holder.paidInfo.setText(rowDraft.note);
            // The group icon needs both a paid row and a positive paymentGroupId.
            if (rowDraft.bill.paymentGroupId > 0) {
                holder.groupIcon.setVisibility(View.VISIBLE);
            } else {
                holder.groupIcon.setVisibility(View.GONE);
            }
        } else {
            holder.paidInfo.setVisibility(View.GONE);
            holder.groupIcon.setVisibility(View.GONE);
        }
        if (actionsEnabled) {
            holder.actions.setVisibility(View.VISIBLE);
            // Listeners are replaced on every bind so that a recycled view never acts on the row
            // it showed before; each listener captures this row's draft.
            holder.sendMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows whose bill had no matching apartment ignore taps on all three buttons.
                    if (rowDraft.apartment != null) {
                        actionListener.showFlatMembersDialog(rowDraft.apartment, canManage);
                    }
                }
            });
            holder.callContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rowDraft.apartment != null) {
                        actionListener.showApartmentMembers(rowDraft.apartment, canManage, rowDraft.apartment.societyId);
                    }
                }
            });
            holder.sendMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rowDraft.apartment != null) {
                        actionListener.openChatGroup(rowDraft.apartment);
                    }
                }
            });
        } else {
            holder.actions.setVisibility(View.GONE);
        }
        // Only visibility values 1 and 2 have icons; any other value hides statusIcon.
        switch (rowDraft.bill.visibility) {
            case 1:
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.all_flat_owner);
                break;
            case 2:
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.tenants);
                break;
            default:
                holder.statusIcon.setVisibility(View.GONE);
                break;
        }
        return convertView;
    }

    /**
     * The new batch is built and, if sorting is enabled, sorted only among itself before being
     * appended, so it is not merged into the order of earlier rows.
     */
    void addBills(List<SocietyBill> bills, LongSparseArray<Apartment> apartments) {
        itemList.addAll(buildRows(activity, bills, apartments, sorted, pendingColor));
        refreshList(false);
    }

    void replaceRows(List<BillDraft> rows) {
        this.items = rows;
        // Notifies the list immediately, unlike setBills.
        notifyDataSetChanged();
    }

    void setBills(List<SocietyBill> bills, LongSparseArray<Apartment> apartments) {
        // No change notification is sent here, so the list shows the new rows only once the
        // adapter is next notified or refreshed.
        items = buildRows(activity, bills, apartments, sorted, pendingColor);
    }

    private static class BillViewHolder {
        final TextView adjustment;
        final TextView amount;
        final ImageView callContact;
        final TextView details;
        final TextView dueDate;
        final TextView flatNo;
        final View groupIcon;
        final TextView paidInfo;
        final View actions;
        final TextView slipNo;
        final View statusMarker;
        final ImageView sendMail;
        final ImageView sendMessage;
        final TextView title;
        final ImageView statusIcon;

        /**
         * Views are looked up once per inflated row and reused through the tag set in getView.
         */
        BillViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            dueDate = (TextView) view.findViewById(R.id.dueDate);
            slipNo = (TextView) view.findViewById(R.id.slipNo);
            flatNo = (TextView) view.findViewById(R.id.flatNo);
            amount = (TextView) view.findViewById(R.id.amount);
            adjustment = (TextView) view.findViewById(R.id.adjustment);
            details = (TextView) view.findViewById(R.id.details);
            paidInfo = (TextView) view.findViewById(R.id.paidInfo);
            statusMarker = view.findViewById(R.id.statusMarker);
            groupIcon = view.findViewById(android.R.id.icon1);
            actions = view.findViewById(R.id.actions);
            sendMail = (ImageView) view.findViewById(R.id.sendMail);
            callContact = (ImageView) view.findViewById(R.id.callContact);
            sendMessage = (ImageView) view.findViewById(R.id.sendMessage);
            statusIcon = (ImageView) view.findViewById(android.R.id.icon);
        }
    }
}
