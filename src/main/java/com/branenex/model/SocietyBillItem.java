/*
 * One bill line: ledger and template links, meter readings, units, price, amount, discount, GST
 * parts, advance and manual discount amounts, item count and audit fields.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class SocietyBillItem implements Serializable {
	public long id;
	
	public long itemEntryId;
	public long ledgerId;
	
	public long templateItemId;
	
	public String description;
	
	public BigDecimal readingCurrent;
	public BigDecimal readingPast;
	public BigDecimal units;
	public BigDecimal unitPrice;
	public BigDecimal amount;
	
	public long groupId;
	public long itemTypeId;
	
	public BigDecimal discount;
	
	public BigDecimal sgst;
	public BigDecimal cgst;
	public BigDecimal igst;
	
	public BigDecimal advAmount;	//Used to calculate bill item from advance
	
	public BigDecimal manualDiscount; //Used while saving bill schedule
	
	public int itemCount;
	
	public long addedBy;
	public Date addedOn;
	
	/**
	 * These shares are float while the tax amounts above are BigDecimal, so values read from them
	 * follow binary floating-point rounding.
	 */
	public float cgstShare;
	public float sgstShare;
	
	public int category;
}
