/*
 * Groups pending items of many kinds into one object, with one list per kind, while include holds
 * integer codes for the kinds a caller asks for. Every list starts empty, not null, so a reader
 * can iterate it without a null check unless a caller replaces it.
 */
package com.branenex.model;

import java.util.ArrayList;
import java.util.List;

public class SocietyRequests {

	/**
	 * The codes run from 1 to 11 with no gaps, in the same order as the list fields below; the
	 * class itself never reads include.
	 */
	public static final int includeManageMember = 1, includePendingJoinRequests = 2, includeDocumentVerification = 3,
	includePaymentVerification = 4, includePaymentGroups = 5, includeHelpDeskTicket = 6, 
	includeUserPayments = 7, includeApartmentDocumentRequests = 8, includeMessages = 9,
	includeSocietyPollRequests = 10, includeCloseFinancialYear = 11;

	public List<ManageSocietyMemberRequest> manageMember = new ArrayList<ManageSocietyMemberRequest>();
	public List<ManageSocietyMemberRequest> pendingJoinRequests = new ArrayList<ManageSocietyMemberRequest>();
	public List<FlatDocVerifyRequest> documentVerification = new ArrayList<FlatDocVerifyRequest>();
	public List<SocietyBill> paymentVerification = new ArrayList<SocietyBill>();
	public List<PaymentGroupDetail> paymentGroups = new ArrayList<PaymentGroupDetail>();
	public List<HelpDeskTicket> helpDeskTicket = new ArrayList<HelpDeskTicket>();
	public List<SocietyBill> userPayments = new ArrayList<SocietyBill>();
	public List<ApartmentDocumentRequest> apartmentDocumentRequests = new ArrayList<ApartmentDocumentRequest>();
	public List<GenericRequestMessage> messages = new ArrayList<GenericRequestMessage>();
	public List<SocietyPoll> societyPollRequests = new ArrayList<SocietyPoll>();
	public List<Integer> closeFinancialYear = new ArrayList<>();
	
	/**
	 * This is a List, not a Set, so the same code can be added more than once.
	 */
	public List<Integer> include = new ArrayList<Integer>();
	
	public boolean hasMessage;

}
