/*
 * Identifies a society's bill with its total and adjusted total; the two-argument constructor sets
 * only the ids, leaving both totals null.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class SocietyBillNotification implements Serializable {
	public long societyId;
	public long billId;
	
	public BigDecimal billTotal;
	public BigDecimal adjustedTotal;
	
	public SocietyBillNotification() {

	}
	
	public SocietyBillNotification(long societyId, long billId) {
		this.societyId = societyId;
		this.billId = billId;
	}
}
