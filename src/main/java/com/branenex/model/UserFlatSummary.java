/*
 * Summarises one apartment: counts of tenants, managers, staff, visitors, owners, vehicles and
 * documents, plus parking text, residency and dues.
 */
package com.branenex.model;

import java.math.BigDecimal;

public class UserFlatSummary {
	public Apartment apartment;
	public int tenantCount;
	public int managerCount;
	public int staffCount;
	public int visitorCount;
	public int ownerCount;
	public int vehicles;
	public int documents;
	public String parking;
	public boolean isResident;
	/**
	 * BigDecimal holds the amount exactly, with no binary floating-point rounding.
	 */
	public BigDecimal dues;
}
