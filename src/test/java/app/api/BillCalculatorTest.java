/*
 * Pins BillCalculator's bill totals on SocietyBill and SocietyBillItem objects built in memory.
 * Every amount is given as a decimal string, so each expected value fixes both the number and its
 * scale. The item helper leaves discount, manual discount and advance null when passed null, which
 * is how the tests show that the sums skip missing parts.
 */
package app.api;

import static org.junit.Assert.assertEquals;

import com.branenex.model.SocietyBill;
import com.branenex.model.SocietyBillItem;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

public class BillCalculatorTest {

    private static SocietyBillItem item(String amount, String cgst, String sgst, String discount, String manual, String advance) {
        SocietyBillItem item = new SocietyBillItem();
        item.amount = new BigDecimal(amount);
        item.cgst = new BigDecimal(cgst);
        item.sgst = new BigDecimal(sgst);
        item.discount = discount == null ? null : new BigDecimal(discount);
        item.manualDiscount = manual == null ? null : new BigDecimal(manual);
        item.advAmount = advance == null ? null : new BigDecimal(advance);
        return item;
    }

    private static SocietyBill bill(boolean advance, SocietyBillItem... items) {
        SocietyBill bill = new SocietyBill();
        bill.advance = advance;
        bill.items = new ArrayList<>(Arrays.asList(items));
        return bill;
    }

    @Test
    public void netTotalTakesTheAutomaticDiscountOnlyOnAdvanceBills() {
        SocietyBillItem first = item("100.00", "9.00", "9.00", "10.00", "5.00", null);
        SocietyBillItem second = item("50.004", "0", "0", null, null, null);

        // assertEquals on BigDecimal also compares scale, so the total must come back with two
        // decimals. Without the advance flag only the manual discount comes off: 100 + 9 + 9 − 5 +
        // 50.004 = 163.004, shown as 163.00.
        assertEquals(new BigDecimal("163.00"), BillCalculator.calculateNetTotal(bill(false, first, second)));
        // With advance set, the automatic discount of 10 comes off as well, giving 153.00.
        assertEquals(new BigDecimal("153.00"), BillCalculator.calculateNetTotal(bill(true, first, second)));
    }

    @Test
    public void balanceDueRoundsThenTakesOffOnlyAPositivePartialPayment() {
        SocietyBill bill = bill(false, item("100.005", "0", "0", null, null, null));
        // 100.005 becomes 100.01, so halves are not rounded to even.
        assertEquals(new BigDecimal("100.01"), BillCalculator.calculateBalanceDue(bill));

        bill.partialAmt = new BigDecimal("40");
        // The partial payment comes off after rounding: 100.01 − 40 = 60.01.
        assertEquals(new BigDecimal("60.01"), BillCalculator.calculateBalanceDue(bill));

        bill.partialAmt = new BigDecimal("-5");
        // A negative partial amount is ignored rather than added back.
        assertEquals(new BigDecimal("100.01"), BillCalculator.calculateBalanceDue(bill));

        SocietyBill discounted = bill(false, item("200", "18", "18", "20", "6", null));
        // 200 + 18 + 18 − 6 manual = 230. The expected 210.00 shows that the balance due also
        // takes off the automatic discount of 20, here on a bill without the advance flag.
        assertEquals(new BigDecimal("210.00"), BillCalculator.calculateBalanceDue(discounted));
    }

    @Test
    public void sumsSkipMissingParts() {
        SocietyBill bill = bill(false,
                item("100", "9", "9", "10", "5", "30"),
                item("40", "1", "1", null, "2.5", null));

        // Advance 30 + discount 10 + manual 5 + manual 2.5 = 47.50. The second item's null
        // discount and null advance count as nothing.
        assertEquals(new BigDecimal("47.50"), BillCalculator.sumAdvanceAndDiscounts(bill));
        // Manual discounts only: 5 + 2.5 = 7.50.
        assertEquals(new BigDecimal("7.50"), BillCalculator.sumManualDiscounts(bill));
        // Gross is amount plus both taxes before any discount: (100 + 9 + 9) + (40 + 1 + 1) =
        // 160.00.
        assertEquals(new BigDecimal("160.00"), BillCalculator.sumGrossTotals(bill));
    }
}
