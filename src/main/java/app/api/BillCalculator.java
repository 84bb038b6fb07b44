/*
 * Static helpers that fold a bill's items into BigDecimal totals, each rounded half-up to two
 * decimals. amount, cgst and sgst are read for every item and must be non-null. discount,
 * manualDiscount and advAmount are optional and are skipped when null. The totals differ only in
 * which deductions they apply.
 */
package app.api;

import com.branenex.model.SocietyBill;
import com.branenex.model.SocietyBillItem;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BillCalculator {
    /**
     * Manual discounts are always subtracted, but item discounts only for advance bills. For
     * example, an item with amount 100, cgst 9, sgst 9, manual 5 and discount 10 gives 103.00 when
     * advance and 113.00 otherwise.
     */
    public static BigDecimal calculateNetTotal(SocietyBill bill) {
        BigDecimal netTotal = BigDecimal.ZERO;
        for (SocietyBillItem billItem : bill.items) {
            netTotal = netTotal.add(billItem.amount).add(billItem.cgst).add(billItem.sgst);
            if (billItem.manualDiscount != null) {
                netTotal = netTotal.subtract(billItem.manualDiscount);
            }

            if (bill.advance) {
                if (billItem.discount != null) {
                    netTotal = netTotal.subtract(billItem.discount);
                }

            }
        }
        return netTotal.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Both discount kinds are subtracted whether or not the bill is advance. A positive partialAmt
     * is subtracted after rounding. For example, 100+9+9-10-5 = 103.00, and a partial amount of 50
     * leaves 53.00.
     */
    public static BigDecimal calculateBalanceDue(SocietyBill bill) {
        BigDecimal billTotal = BigDecimal.ZERO;
        for (SocietyBillItem billItem : bill.items) {
            billTotal = billTotal.add(billItem.amount.add(billItem.cgst.add(billItem.sgst)));

            if (billItem.discount != null) {
                billTotal = billTotal.subtract(billItem.discount);
            }

            if (billItem.manualDiscount != null) {
                billTotal = billTotal.subtract(billItem.manualDiscount);
            }
        }

        billTotal = billTotal.setScale(2, RoundingMode.HALF_UP);

        // A partial amount with more than two decimals carries its scale into the result, because
        // this subtraction follows setScale.
        if (bill.partialAmt != null && bill.partialAmt.compareTo(BigDecimal.ZERO) > 0) {
            billTotal = billTotal.subtract(bill.partialAmt);
        }

        return billTotal;
    }

    /**
     * Adds up everything credited against the bill per item: advance amount, discount and manual
     * discount.
     */
    public static BigDecimal sumAdvanceAndDiscounts(SocietyBill bill) {
        BigDecimal billAdvance = BigDecimal.ZERO;

        for (SocietyBillItem billItem : bill.items) {
            if (billItem.advAmount != null) {
                billAdvance = billAdvance.add(billItem.advAmount);
            }

            if (billItem.discount != null) {
                billAdvance = billAdvance.add(billItem.discount);
            }

            if (billItem.manualDiscount != null) {
                billAdvance = billAdvance.add(billItem.manualDiscount);
            }
        }

        return billAdvance.setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal sumManualDiscounts(SocietyBill bill) {
        BigDecimal manualDiscount = BigDecimal.ZERO;

        for (SocietyBillItem billItem : bill.items) {
            if (billItem.manualDiscount != null) {
                manualDiscount = manualDiscount.add(billItem.manualDiscount);
            }
        }

        return manualDiscount.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The gross total applies no deductions at all.
     */
    public static BigDecimal sumGrossTotals(SocietyBill bill) {
        BigDecimal billGross = BigDecimal.ZERO;
        for (SocietyBillItem billItem : bill.items) {
            billGross = billGross.add(billItem.amount.add(billItem.cgst.add(billItem.sgst)));
        }

        return billGross.setScale(2, RoundingMode.HALF_UP);
    }
}
