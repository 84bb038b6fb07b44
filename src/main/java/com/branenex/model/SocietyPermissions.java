/*
 * Permission set of one member in a society. Most rights are byte flags in which 2 grants the
 * right, while 1 (set by the default constructor) and 0 both deny it. Each canX and ignoreX method
 * tests its flag for 2, and each manage right also requires the matching view right. canManage
 * instead looks only at memberType and canRead.
 */
package com.branenex.model;

import java.io.Serializable;

public class SocietyPermissions implements Serializable {

	public long societyId;
	public long userId;
	public SocietyMemberType memberType;
	public ApartmentMemberType flatMemberType;
	public boolean viewAllMembers;
	/**
	 * Within this class canRead affects only canManage, where an Admin needs it set.
	 */
	public boolean canRead = false;
	public boolean isParent;
	public boolean isChild;
	public long parentId;

	/**
	 * A value of 2 grants this right; the default constructor sets it to 1, which fails every
	 * check.
	 */
	public byte viewAccounts;
	public byte manageExpenses;
	public byte approveExpenses;
	public byte manageLedger;
	/**
	 * Deprecated flags that no check method reads; the default constructor still sets these three
	 * to 1.
	 */
	@Deprecated
	public byte manageFinYear;
	@Deprecated
	public byte manageBanks;
	@Deprecated
	public byte accountSettings;
	public byte manageBills;

	public byte viewDirectory;
	public byte manageDirectory;
	public byte manageStaff;
	public byte manageSMS;

	public byte manageFlats;

	public byte viewFacilities;
	public byte manageFacilities;

	public byte viewNotices;
	public byte manageNotices;

	public byte viewHelpDesk;
	public byte manageHelpDesk;

	public byte manageVisitors;

	public byte viewVehicles;
	public byte manageVehicles;

	public byte viewDocuments;
	public byte manageDocuments;

	public byte manageInventory;

	public byte editSociety;

	public byte viewChat;

	public byte viewMeetings;

	public byte viewPolls;
	public byte markAttendance;

	@Deprecated
	public byte manageBlocks;
	
	
	/**
	 * The exclude flags work the same way: 2 turns on the matching ignore check. Neither the field
	 * declarations nor the default constructor set them, so they start at 0 and nothing is ignored
	 * until a flag is set to 2.
	 */
	public byte excludePaymentVerify;
	public byte excludeMemberApproval;
	public byte excludeDocApproval;
	public byte excludeHelpDesk;
	public byte excludeVisitorAlert;
	
	/**
	 * Set to <code>true</code> to exclude online payment emails from being
	 * sent to this member
	 */
	public boolean excludeOnlinePaymentMail;

	/**
	 * Deprecated notification flags; no method here reads them, and neither constructor assigns
	 * them.
	 */
	@Deprecated
	public byte notifyEditMember;
	@Deprecated
	public byte notifyDeleteMember;
	@Deprecated
	public byte notifyAddMember;

	@Deprecated
	public byte notifyDeleteFlat;
	@Deprecated
	public byte notifyAddFlat;
	@Deprecated
	public byte notifyEditFlat;

	@Deprecated
	public byte notifyEditJournal;
	@Deprecated
	public byte notifyDeleteJournal;
	@Deprecated
	public byte notifyAddJournal;

	@Deprecated
	public byte notifyEditPurchase;
	@Deprecated
	public byte notifyDeletePurchase;
	@Deprecated
	public byte notifyAddPurchase;

	@Deprecated
	public byte notifyAccountSettings;

	@Deprecated
	public byte notifyChangeBill;

	/**
	 * Specifies when was this permission last updated.
	 */
	public long timestamp;
	/**
	 * True only for exactly 2; values of 0 and 1 both return false.
	 */
	public boolean ignoreMemberApprovalRequest() {
		return excludeMemberApproval == 2;
	}

	public boolean ignoreDocApprovalRequest() {
		return excludeDocApproval == 2;
	}

	public boolean ignorePaymentVerificationRequest() {
		return excludePaymentVerify == 2;
	}

	public boolean ignoreHelpDeskTicketNotifications() {
		return excludeHelpDesk == 2;
	}

	public boolean ignoreVisitorAlertNotifications() {
		return excludeVisitorAlert == 2;
	}

	/**
	 * Reads no byte flag: a Manager passes whatever canRead holds, an Admin passes only when
	 * canRead is true, and Resident, GateKeeper or a null memberType fail.
	 */
	public boolean canManage() {
		return (canRead && memberType == SocietyMemberType.Admin)
				|| memberType == SocietyMemberType.Manager;
	}

	/**
	 * The default constructor does not set editSociety, so it stays 0 and fails until it is set to
	 * 2.
	 */
	public boolean canEditSociety() {
		return editSociety == 2;
	}

	/**
	 * Needs viewAccounts, manageExpenses and approveExpenses all at 2; for example the values 2,
	 * 2, 1 return false.
	 */
	public boolean canApproveExpenses() {
		return canManageExpenses() && approveExpenses == 2;
	}

	public boolean canViewAccounts() {
		return viewAccounts == 2;
	}

	/**
	 * Chained on canViewAccounts, so viewAccounts 1 with manageExpenses 2 still returns false.
	 */
	public boolean canManageExpenses() {
		return canViewAccounts() && manageExpenses == 2;
	}

	public boolean canManageLedger() {
		return canViewAccounts() && manageLedger == 2;
	}

	public boolean canManageBills() {
		return canViewAccounts() && manageBills == 2;
	}

	public boolean canViewDirectory() {
		return viewDirectory == 2;
	}

	/**
	 * The same view-then-manage chain: manageDirectory at 2 is ignored unless viewDirectory is
	 * also 2.
	 */
	public boolean canManageDirectory() {
		return canViewDirectory() && manageDirectory == 2;
	}

	public boolean canManageStaff() {
		return manageStaff == 2;
	}

	public boolean canManageFlats() {
		return manageFlats == 2;
	}

	public boolean canViewFacilities() {
		return viewFacilities == 2;
	}

	/**
	 * Needs viewFacilities and manageFacilities both at 2.
	 */
	public boolean canManageFacilities() {
		return canViewFacilities() && manageFacilities == 2;
	}

	public boolean canViewNotices() {
		return viewNotices == 2;
	}

	public boolean canManageNotices() {
		return canViewNotices() && manageNotices == 2;
	}

	public boolean canViewHelpDesk() {
		return viewHelpDesk == 2;
	}

	public boolean canManageHelpDesk() {
		return canViewHelpDesk() && manageHelpDesk == 2;
	}

	public boolean canManageSMS() {
		return manageSMS == 2;
	}

	public boolean canManageVisitors() {
		return manageVisitors == 2;
	}

	public boolean canViewVehicles() {
		return viewVehicles == 2;
	}

	public boolean canManageVehicles() {
		return canViewVehicles() && manageVehicles == 2;
	}

	public boolean canViewDocuments() {
		return viewDocuments == 2;
	}

	/**
	 * Needs viewDocuments and manageDocuments both at 2.
	 */
	public boolean canManageDocuments() {
		return canViewDocuments() && manageDocuments == 2;
	}

	public boolean canManageInventory() {
		return manageInventory == 2;
	}

	public boolean canViewChat() {
		return viewChat == 2;
	}

	public boolean canViewMeetings() {
		return viewMeetings == 2;
	}

	public boolean canViewPolls() {
		return viewPolls == 2;
	}

	/**
	 * A standalone check that does not depend on viewPolls or any other flag.
	 */
	public boolean canMarkAttendance() {
		return markAttendance == 2;
	}
	
	/**
	 * Sets every view and manage flag, manageBlocks and the three deprecated account flags to 1.
	 * editSociety, the exclude flags and the notify flags stay 0. Both 0 and 1 fail the checks for
	 * 2, so a new instance grants no byte-based right.
	 */
	public SocietyPermissions() {
		viewAccounts = 1;
		manageExpenses = 1;
		approveExpenses = 1;
		manageLedger = 1;
		manageFinYear = 1;
		manageBanks = 1;
		accountSettings = 1;
		manageBills = 1;

		viewDirectory = 1;
		manageDirectory = 1;
		manageStaff = 1;
		manageSMS = 1;

		manageFlats = 1;

		viewFacilities = 1;
		manageFacilities = 1;

		viewNotices = 1;
		manageNotices = 1;

		viewHelpDesk = 1;
		manageHelpDesk = 1;

		manageVisitors = 1;

		viewVehicles = 1;
		manageVehicles = 1;

		manageBlocks = 1;

		viewDocuments = 1;
		manageDocuments = 1;

		manageInventory = 1;

		viewChat = 1;

		viewMeetings = 1;

		viewPolls = 1;
		markAttendance = 1;
	}

	/**
	 * Calls this() first, so any field not assigned below keeps the defaults. timestamp,
	 * flatMemberType, the parent and child fields, excludeOnlinePaymentMail and the deprecated
	 * account and notify flags are not taken from the source. A null source throws
	 * NullPointerException.
	 */
	public SocietyPermissions(SocietyPermissions member) {
		this();
		this.userId = member.userId;
		this.societyId = member.societyId;

		this.canRead = member.canRead;
		this.memberType = member.memberType;
		this.viewAllMembers = member.viewAllMembers;

		this.viewAccounts = member.viewAccounts;
		this.manageExpenses = member.manageExpenses;
		this.approveExpenses = member.approveExpenses;
		this.manageLedger = member.manageLedger;
		this.manageBills = member.manageBills;

		this.viewDirectory = member.viewDirectory;
		this.manageDirectory = member.manageDirectory;
		this.manageStaff = member.manageStaff;
		this.manageSMS = member.manageSMS;

		this.manageFlats = member.manageFlats;

		this.viewFacilities = member.viewFacilities;
		this.manageFacilities = member.manageFacilities;

		this.viewNotices = member.viewNotices;
		this.manageNotices = member.manageNotices;

		this.viewHelpDesk = member.viewHelpDesk;
		this.manageHelpDesk = member.manageHelpDesk;

		this.manageVisitors = member.manageVisitors;

		this.viewVehicles = member.viewVehicles;
		this.manageVehicles = member.manageVehicles;

		this.manageBlocks = member.manageBlocks;

		this.viewDocuments = member.viewDocuments;
		this.manageDocuments = member.manageDocuments;

		this.manageInventory = member.manageInventory;

		this.editSociety = member.editSociety;

		this.viewChat = member.viewChat;

		this.viewMeetings = member.viewMeetings;

		this.viewPolls = member.viewPolls;
		this.markAttendance = member.markAttendance;
		// The exclude flags are copied here as well; this() does not set them, so without these
		// lines a copy would have them at 0.
		this.excludePaymentVerify = member.excludePaymentVerify;

		this.excludeMemberApproval = member.excludeMemberApproval;
		this.excludeDocApproval = member.excludeDocApproval;
		this.excludeHelpDesk = member.excludeHelpDesk;
		this.excludeVisitorAlert = member.excludeVisitorAlert;

	}
}
