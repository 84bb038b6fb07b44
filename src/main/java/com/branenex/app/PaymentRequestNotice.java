/*
 * Builds a notice for one payment group. The constructor picks a title and icon from the group's
 * status, adds the flat's short name when the apartment map holds the group's apartment, and
 * composes a body with the total amount and the items paid against. formatLimitedItems turns the
 * group's item names into a short readable list of at most six names.
 */
package com.branenex.app;

import androidx.collection.LongSparseArray;

import com.branenex.model.Apartment;
import com.branenex.model.PaymentGroupDetail;

import java.text.NumberFormat;

class PaymentRequestNotice extends RequestState {
    private final PaymentGroupDetail paymentDetail;

    PaymentRequestNotice(LongSparseArray<Apartment> apartments, PaymentGroupDetail paymentDetail) {
        code = 12;
        // The notice is ordered by the time the group was paid, so paidOn must be non-null.
        timestamp = paymentDetail.group.paidOn.getTime();
        this.paymentDetail = paymentDetail;
        label = "";

        StringBuilder sb = new StringBuilder();
        // Only statuses 0, 4 and 2 set message and count; a rejected group also gets its
        // verification comment as the first line of the body.
        switch (paymentDetail.group.status) {
            case 0:
                message = "Payment request";
                count = R.drawable.payment_request;
                break;
            case 4:
                message = "Payment Rejected";
                sb.append("Reason: ").append(paymentDetail.group.verificationComment).append("\n");
                count = R.drawable.payment_verification_rejected;
                break;
            case 2:
                message = "Payment verification";
                count = R.drawable.payment_verification_pending;
                break;
        }

        Apartment apartment = apartments.get(paymentDetail.group.apartmentId);
        if (apartment != null) {
            message += ", Flat: " + apartment.shortName;
        }

        label = sb.append("Total Amount: ")
            .append(NumberFormat.getInstance().format(paymentDetail.amount.doubleValue()))
            .append("\nAgainst: ")
            .append(formatLimitedItems())
            .toString();
    }

    /**
     * A single name is returned as it is, with no count added. Otherwise names are joined by
     * commas, with " and " before the last one only when the loop reaches it. For example, A, B, C
     * with itemCount 3 give "A, B and C", and eight names with itemCount 8 give "A, B, C, D, E,
     * F... +2 more".
     */
    private String formatLimitedItems() {
        int n = paymentDetail.limitedItems.size();
        if (n == 1) {
            return paymentDetail.limitedItems.get(0);
        }

        int index = 0;
        StringBuilder sb = new StringBuilder();
        for (String item : paymentDetail.limitedItems) {
            if (index != 0) {
                if (index == n - 1) {
                    sb.append(" and ");
                } else {
                    sb.append(", ");
                }
            }
            sb.append(item);
            index += 1;
            // After the sixth name, index is 6, so the remainder is itemCount minus 6.
            if (index >= 6) {
                break;
            }
        }
        int more = paymentDetail.itemCount - index;
        if (more > 0) {
            sb.append("... +").append(more).append(" more");
        }
        return sb.toString();
    }

    PaymentGroupDetail getPaymentDetail() {
        return paymentDetail;
    }
}
