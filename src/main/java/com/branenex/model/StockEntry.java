/*
 * Serializable stock movement line: an item, quantity, price and date, with a type from the codes
 * below, optional member, vendor or flat links, and display names.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class StockEntry implements Serializable {

	/**
	 * The codes run from 1 to 8 with no zero, so an entryType that was never set stays 0 and
	 * matches none of them.
	 */
	public static final int TYPE_PURCHASE = 1, TYPE_PURCHASE_RETURN = 2, TYPE_ISSUED = 3, TYPE_UNUSED_RETURN = 4;
	public static final int TYPE_RENTED = 5, TYPE_RENT_RETURN = 6;
	public static final int TYPE_ADD_MANUAL = 7, TYPE_REMOVE_MANUAL = 8; 

	public long id, itemId, itemGroupId, expenseId, societyId, parentId;
	public int entryType, quantity;
	public BigDecimal price;
	public Date entryDate;
	public Date expectedReturn;
	public boolean returned;
	public long memberId, vendorId, flatId;
	public String note;
	public Date addedOn, modifiedOn;
	public long addedBy;
	
	public String itemName, unitName;
	public String memberName, flatNo, addedByName, vendorName, description;
	
}
