/*
 * Per-society SMS setup: a credit count, a sender name, and one boolean for each listed event
 * kind, all false by default.
 */
package com.branenex.model;

public class SocietySmsSettings {

	public long societyId;
	public int credits;
	public String senderName;
	public boolean paymentApproved, paymentRejected, billAdded, billReminder;
	public boolean helpDeskTicketAdded, helpDeskTicketClosed, vendorHelpDesk;
	public boolean expectedVisitor, visitorArrived;
	public boolean meeting;
	public boolean document;
	public boolean noticeAdded;
	
}
