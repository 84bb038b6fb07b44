/*
 * Counts of SMS messages for one instance and label, split into automated and manual totals and
 * per-event totals such as help desk, payments, visitors, bills, documents, meetings and notices.
 */
package com.branenex.model;

public class SmsUsage {
	public long instance;
	
	public String label;
	
	public int automated;
	public int manual;
	
	public int otherAutomated;
	
	public int helpDeskAdded;
	public int helpDeskClosed;
	
	public int paymentApproved;
	public int paymentRejected;
	
	public int visitorArrived;
	public int visitorOtp;
	
	public int billAdded;
	public int document;
	
	public int meeting;
	public int noticeAdded;
}
