/*
 * Serializable bill item plus flags deciding which parts the edit dialog lets a user change or
 * remove.
 */
package com.branenex.app;

import com.branenex.model.SocietyBillItem;

import java.io.Serializable;

class PaymentDetails2 implements Serializable {
    SocietyBillItem item;
    String serialNo;
    boolean canEditAmount;
    boolean canEditDescription;
    boolean canRemove;
    boolean canEditLedger;
}
