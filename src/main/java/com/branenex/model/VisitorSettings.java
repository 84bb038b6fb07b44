/*
 * Holds one society's gate settings: multiple gates, expected visitors, approval, OTP, exit
 * reminders and their frequencies for residents and management, fingerprint exit, parcels,
 * sharing, a history day limit and IVR, plus the gate keeper list.
 */
package com.branenex.model;

import java.util.List;

public class VisitorSettings {
	public long societyId;
	public boolean multiGate;
	public boolean enableExpected;
	public boolean enableApproval;
	public int expiryMonths;
	public boolean enableOtp;
	public int exitReminder;
	public int exitReminderFreq;
	public int exitReminderMgmt;
	public int exitReminderMgmtFreq;
	public boolean forceFingerprintExit;
	public List<GateKeeper> gateKeepers;
	public boolean showVehicles;
	public boolean noIntercom;
	public boolean hideFlats;
	public boolean ringStaffEntry;
	public boolean noParcel;
	public boolean enableSharing;
	public int historyDayLimit;
	public boolean enableIVR;
}
