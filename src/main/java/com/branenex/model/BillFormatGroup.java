/*
 * Holds one group of a bill layout: its id, position, kind, whether a serial column shows, the
 * group name and the column titles for items, readings, units, rate and amount, plus a total
 * label.
 */
package com.branenex.model;

public class BillFormatGroup {
	public static final int TYPE_GENERAL = 0;
	public static final int TYPE_METERED = 1;
	
	public long id;
	public int groupOrder;
	public int groupType;
	public boolean hasSerialNo;
	public String name;
	public String serialTitle;
	public String itemTitle;
	public String readingTitle;
	public String prevReadingTitle;
	public String currReadingTitle;
	public String unitsTitle;
	public String unitRateTitle;
	public String amountTitle;
	public String totalName;
	
	public BillFormatGroup() {
		
	}
	
	/**
	 * Copies all fourteen instance fields one by one, so any new field must be added here too or
	 * copies keep its default. A null argument throws NullPointerException.
	 */
	public BillFormatGroup(BillFormatGroup group) {
		this.id = group.id;
		this.groupOrder = group.groupOrder;
		this.groupType = group.groupType;
		this.hasSerialNo = group.hasSerialNo;
		this.name = group.name;
		this.serialTitle = group.serialTitle;
		this.itemTitle = group.itemTitle;
		this.readingTitle = group.readingTitle;
		this.prevReadingTitle = group.prevReadingTitle;
		this.currReadingTitle = group.currReadingTitle;
		this.unitsTitle = group.unitsTitle;
		this.unitRateTitle = group.unitRateTitle;
		this.amountTitle = group.amountTitle;
		this.totalName = group.totalName;
	}
}
