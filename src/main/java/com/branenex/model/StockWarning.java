/*
 * A stock alert with one type code, a message, quantities, and parent and reference ids.
 */
package com.branenex.model;

public class StockWarning {

	/**
	 * The int default of 0 is TYPE_MESSAGE.
	 */
	public static final int TYPE_MESSAGE = 0, TYPE_LOW_ITEM = 1, TYPE_EMPTY_ITEM = 2, TYPE_LOW_GROUP = 3, TYPE_EMPTY_GROUP = 4;
	public static final int TYPE_PENDING_RETURN = 5;
	
	public String message;
	public int minQuantity, quantity;
	public int type;
	public long parentId;
	public long referenceId; 
	
}
