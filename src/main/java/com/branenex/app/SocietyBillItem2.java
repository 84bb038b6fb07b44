/*
 * Turns a society bill into a request-state row holding code 3, a timestamp, a headline in
 * message, an icon resource in count and a multi-line body in label. A bill without a positive
 * societyId gets only a generic headline. Other bills get a headline by status, an optional flat
 * name, the total, and then either an advance note or the due date, month and an item summary.
 */
package com.branenex.app;

import androidx.collection.LongSparseArray;

import app.api.BillCalculator;

import com.branenex.model.Apartment;
import com.branenex.model.SocietyBill;

class SocietyBillItem2 extends RequestState {
    private final SocietyBill bill;

    SocietyBillItem2(LongSparseArray<Apartment> apartments, SocietyBill bill) {
        code = 3;
        timestamp = bill.invoiceDate.getTime();
        this.bill = bill;
        if (bill.societyId > 0) {
            StringBuilder builder = new StringBuilder();
            label = "";
            // Only statuses 0, 2 and 4 set the headline and icon here. Status 2 also dates the row
            // by paidOn instead of invoiceDate.
            switch (bill.status) {
                case 0:
                    message = "Payment request";
                    count = R.drawable.payment_request;
                    break;
                case 2:
                    message = "Payment verification";
                    count = R.drawable.payment_verification_pending;
                    timestamp = bill.paidOn.getTime();
                    break;
                case 4:
                    message = "Payment Rejected";
                    // For a rejection, the reason comes above the total, as in "Reason: ..."
                    // followed by a line "Total Amount: ...".
                    builder.append("Reason: ");
                    builder.append(bill.verificationComment);
                    builder.append("\n");
                    count = R.drawable.payment_verification_rejected;
                    break;
            }

            if (bill.apartmentId > 0) {
                Apartment apartment = apartments.get(bill.apartmentId);
                // The flat suffix is added only when the apartment id is found in the given map.
                if (apartment != null) {
                    message += ", Flat: " + apartment.shortName;
                }
            }

            builder.append("Total Amount: ");
            // toPlainString avoids scientific notation, so a sum such as 1E+3 prints as 1000.
            builder.append(BillCalculator.sumGrossTotals(bill).toPlainString());

            if (bill.advance) {
                builder.append("\nAdvance Payment");
            } else {
                String dueDateDesc = DialogUtils.dueDateLabel(bill.dueDate);
                builder.append("\n");
                builder.append(dueDateDesc);

                // Creator code 1 adds a month label, but only when DialogUtils returns a non-empty
                // one.
                if (bill.creatorCode == 1) {
                    String monthLabel = DialogUtils.monthLabel(bill.paymentFrequency, bill.dueDate);
                    if (!monthLabel.isEmpty()) {
                        builder.append("\n");
                        builder.append(monthLabel);
                    }
                }

                builder.append("\nAgainst: ");
                builder.append(DialogUtils.describeBillItems(bill.items));
            }

            label = builder.toString();
        } else {
            // Without a society no label is built, and the timestamp stays at the invoice date.
            message = "Payment Request";
        }
    }

    SocietyBill getBill() {
        return bill;
    }
}
