/*
 * Serializable record of one agent: who they are, when and by whom they were added, their
 * parentId, their role as one of the AGENT_TYPE constants, and a set of capability fields. The
 * boolean fields are plain on/off switches. The byte fields are not booleans, so they can hold
 * more than two states.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class BranenexAgent implements Serializable {

	public static final int AGENT_TYPE_ADMIN = 0;
	public static final int AGENT_TYPE_OPERATIONS = 1;
	public static final int AGENT_TYPE_SALES = 2;
	public static final int AGENT_TYPE_EXTERNAL = 3;

	/**
	 * Negative, so it cannot clash with the four real agent types 0 to 3.
	 */
	public static final int AGENT_TYPE_INVALID = -1;

	public long userId;
	public Date addedOn;
	public long addedBy;
	public long parentId;
	/**
	 * Meant to hold one of the AGENT_TYPE constants, but as a plain int it accepts any value.
	 */
	public int agentType;
	public boolean viewCoupons;
	public boolean manageCoupons;
	public boolean viewBankAccounts;
	public boolean viewSales;
	public boolean viewUsers;
	public boolean viewTransactions;

	public boolean changeTransactions;
	public boolean manageAgents;
	public boolean manageSuggestions;
	public boolean viewAllSocieties;
	public byte changeLicenseDate;
	public byte changeSMSCredits;
	public byte sendReminder;
	public byte changePricing;
	public byte changeSenderName;
	public byte deleteSociety;
	public byte bulkDeleteData;
	public byte accessSociety;

	private static final long serialVersionUID = 1L;
}
