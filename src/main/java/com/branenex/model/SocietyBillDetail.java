/*
 * Groups one bill with its refund and partial bills; the constructor makes both lists empty, not
 * null.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SocietyBillDetail implements Serializable {
	public SocietyBill bill;
	public List<SocietyBill> refunds;
	public List<SocietyBill> partial;
	
	public SocietyBillDetail() {
		this.refunds = new ArrayList<>();
		this.partial = new ArrayList<>();
	}
}
