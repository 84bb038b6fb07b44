/*
 * Audit line for one stock change, with a message and who made it and when.
 */
package com.branenex.model;

import java.util.Date;

public class StockHistory {

	/**
	 * Codes 1 to 9 name specific changes, and 0 is TYPE_OTHER, which an unset entryType also reads
	 * as.
	 */
	public static final int TYPE_OTHER = 0, TYPE_CREATE_GROUP = 1, TYPE_UPDATE_GROUP = 2,
		TYPE_REMOVE_GROUP = 3, TYPE_CREATE_ITEM = 4, TYPE_REMOVE_ITEM = 5,
		TYPE_UPDATE_ITEM = 6, TYPE_ADD_STOCK = 7, TYPE_REMOVE_STOCK = 8,
		TYPE_UPDATE_STOCK = 9;
	
	public long id, entryId, societyId;
	public long changedBy;
	public Date changedOn;
	public int entryType;
	public String message;
	public String changedByName;
	
	
}
