/*
 * Holds one bill entry as package-visible mutable fields with no methods: texts, amount, status,
 * dates, period, linked apartment and bill, index and note.
 */
package com.branenex.app;

import com.branenex.model.Apartment;
import com.branenex.model.SocietyBill;

class BillDraft {
    String title;
    String description;
    String amountText;
    boolean paid;
    int days;
    String period;
    String status;
    String dueDate;
    String reference;
    Apartment apartment;
    SocietyBill bill;
    int index;
    String note;
}
