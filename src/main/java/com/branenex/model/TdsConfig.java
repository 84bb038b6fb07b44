/*
 * A society's TDS rule: a vendor type code, ledger, minimum and yearly amounts, and a list of
 * values.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class TdsConfig {
	
	/**
	 * The default vendorType of 0 is TDS_VENDOR_ANY.
	 */
	public static final int TDS_VENDOR_ANY = 0, TDS_VENDOR_INDIVIDUAL = 1, TDS_VENDOR_COMPANY = 2;

	public long id;
	public Date addedOn;
	public long addedBy;
	public String name;
	public long societyId;
	public int vendorType;
	public long ledgerId;
	public BigDecimal minAmount, yearAmount;
	public List<TdsValue> values;
	
}
