/*
 * Builds the amount line for a bill from the gross total minus advances and discounts, plus any
 * partial payment unless the status is 3. For example, a total of 1000 with 200 deducted gives
 * "Amount: 1,000 - 200 = 800" in an English locale.
 */
package com.branenex.app;

import app.api.BillCalculator;

import com.branenex.model.Apartment;
import com.branenex.model.SocietyBill;

import java.math.BigDecimal;
import java.text.NumberFormat;

class BillSummary {
    String title;
    SocietyBill bill;
    String amountText;
    Apartment apartment;

    void setBill(SocietyBill bill) {
        this.bill = bill;
        BigDecimal totalAmt = BillCalculator.sumGrossTotals(bill);
        BigDecimal partialAmt = BillCalculator.sumAdvanceAndDiscounts(bill);
        // For status 3, partialAmt is left out of the deductions.
        if (this.bill.status != 3) {
            if (bill.partialAmt != null) {
                partialAmt = partialAmt.add(bill.partialAmt);
            }
        }
        // The subtraction form appears only when the deductions are above zero; otherwise only the
        // total is shown.
        if (partialAmt.compareTo(BigDecimal.ZERO) > 0) {
            amountText = "Amount: " + NumberFormat.getInstance().format(totalAmt.doubleValue()) +
                    " - " + NumberFormat.getInstance().format(partialAmt.doubleValue()) +
                    " = " + NumberFormat.getInstance().
                    format(totalAmt.subtract(partialAmt).doubleValue());
        } else {
            amountText = "Amount: " + NumberFormat.getInstance().format(totalAmt.doubleValue());
        }
    }
}
