/*
 * Serializable stock item within a group, with its unit, minimum and current quantity, icon id and
 * a deleted flag.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class StockItem implements Serializable {

	public long id, societyId, groupId;
	public Date addedOn, modifiedOn;
	public long addedBy;
	public String name, unitName;
	public String description;
	public int minQuantity, quantity;
	public long iconId;	
	public boolean deleted;
	
}
