/*
 * Kinds of notification, covering chat, payments, documents, visitors, meetings, parcels,
 * patrolling and call signalling. Inserting a constant in the middle shifts the ordinal of every
 * later constant, which matters for any code that stores or compares ordinals.
 */
package com.branenex.model;

public enum NotificationType {

	General, Chat, ChatGroup, ChatGroupDeleted,

	ChatDeleted,

	ManageMember, Payment, PaymentVerification,
	DocumentVerification, BillReminder,
	Notice,
	SocietyPoll,

	HelpDesk, SocietyJoin, RequestComplete, AddedToSociety, RemovedFromSociety, SocietyGroup, SocietyDataChanged,
	License,

	PaymentRejected, PaymentApproved,

	BankDetails,

	DocumentVerified, ApartmentDocument,

	VisitorArrival, Meeting, MeetingUpdated, MeetingCancelled, MeetingReminder,
	ScheduleRunCompleted,
	PaymentGroupVerification, PaymentGroupRejected, PaymentGroupApproved,
	PaymentUpdated,

	VisitorApproval, VisitorAlert, VisitorUpdated, ExpenseApproval,
	ParcelOTP, ParcelTaken,
	ParcelRejected,

	StaffIdProofAdded, Promotional, VoiceCall, AnswerCall, DisconnectCall,
	CallServer, CallServerRemoved, PatrollingReminder
}
