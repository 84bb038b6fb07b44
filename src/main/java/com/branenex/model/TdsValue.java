/*
 * TDS amount and no-PAN amount for an invoice date range.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;

public class TdsValue {

	public long id;
	public Date invoiceStart, invoiceEnd;
	public BigDecimal tds;
	public BigDecimal tdsNoPan;
	
}
