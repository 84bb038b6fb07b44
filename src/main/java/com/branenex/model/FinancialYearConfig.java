package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One society's financial year: number, start and end dates, opening and closing IoE, closed and
 * init flags with closer, manual-opening details and a folder id.
 */
public class FinancialYearConfig {
	public int financialYear;
	public Date startDate;
	public Date endDate;
	public BigDecimal openingIoE;
	public BigDecimal closingIoE;
	public boolean closed;
	public boolean initDone;
	public long closedBy;
	public Date closedOn;
	public boolean manualOpening;
	public String manualOpeningByName;
	public long manualOpeningBy;
	public Date manualOpeningOn;
	public long folderId;
	public long societyId;
}
