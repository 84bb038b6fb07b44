/*
 * Stock-group node that nests child groups, holds an item list and carries minimum and current
 * quantities; both lists are null until set.
 */
package com.branenex.model;

import java.util.Date;
import java.util.List;

public class StockGroup {

	public long id, societyId, parentId, addedBy;
	public Date addedOn, modifiedOn;
	public String name, unitName;
	public List<StockGroup> children;
	public List<StockItem> nonZeroItems;
	
	public int minQuantity;
	public int quantity;
	public long iconId;
	
}
