/*
 * Serializable bundle of one society's configuration: currency display strings, financial-year
 * start, time zone, reply and reject texts, and many on/off switches for membership, help desk,
 * chat, polls, staff and notification channels. The no-argument constructor leaves every field at
 * its Java default. The copy constructor builds a field-by-field duplicate of another instance.
 */
package com.branenex.model;

import java.io.Serializable;

public class SocietySettings implements Serializable {
	/**
	 * A fixed serial version keeps older serialized instances readable after compatible field
	 * changes; changing it makes old streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	
	public long societyId;
	public long accountsFolder;
	public String timezoneId;
    public String currency;
    public String currSymbol;
    public String currAbbrev;
    public String currLong;
    public String currDecimal;
    /**
     * With the no-argument constructor this is 0, and nothing in this class checks its range.
     */
    public int fyStartMonth;
    public boolean directoryVisible;
    public boolean autoAddMembersWithApartment;
    public boolean autoRemoveMembersWithApartment;
    public boolean rentAgreementRequired;
    public boolean policeVerificationRequired;
    public boolean acceptJoinRequests;
    public boolean showWelcomeMessage;
    public boolean acceptInterSociety;
    public boolean enableHelpDesk;
    public boolean allowVendorAssign;
    public boolean communityTicket;
    public boolean allowPoll, allowChat;
    public boolean denyOwnerPost, denyTenantPost;
    public boolean allowChatGroups;
    public boolean disableEmail, disableSms, disableNotifications, disableBillNotify;
    public boolean allowStaffAdd, enableIntercom;
    public boolean noVehicleDelete;
    public String joinRejectMsg;
    public String mailReplyTo;
    public String areaUnit;
    public boolean hideTenantBill;
    /**
     * Although deprecated, this field is still copied by the copy constructor, so its value
     * carries over to duplicates.
     */
    @Deprecated
    public boolean newFaceReco;
    
	/**
	 * Every boolean starts false, every number 0 and every String null; callers set the public
	 * fields afterwards.
	 */
	public SocietySettings() {
	}
	
    // Copies every field of the given settings
    public SocietySettings(SocietySettings settings) {
            // Any field added to the class also needs a line here, or copies keep that field's
            // default. Every copied value is a primitive or an immutable String, so a copy shares
            // no mutable state with its source. A null argument throws NullPointerException on
            // this first read.
            this.societyId = settings.societyId;
            this.accountsFolder = settings.accountsFolder;
            this.timezoneId = settings.timezoneId;
            this.currency = settings.currency;
            this.currSymbol = settings.currSymbol;
            this.currAbbrev = settings.currAbbrev;
            this.currLong = settings.currLong;
            this.currDecimal = settings.currDecimal;
            this.fyStartMonth = settings.fyStartMonth;
            this.directoryVisible = settings.directoryVisible;
            this.autoAddMembersWithApartment = settings.autoAddMembersWithApartment;
            this.autoRemoveMembersWithApartment = settings.autoRemoveMembersWithApartment;
            this.rentAgreementRequired = settings.rentAgreementRequired;
            this.policeVerificationRequired = settings.policeVerificationRequired;
            this.acceptJoinRequests = settings.acceptJoinRequests;
            this.showWelcomeMessage = settings.showWelcomeMessage;
            this.acceptInterSociety = settings.acceptInterSociety;
            this.enableHelpDesk = settings.enableHelpDesk;
            this.allowVendorAssign = settings.allowVendorAssign;
            this.communityTicket = settings.communityTicket;
            this.allowPoll = settings.allowPoll;
            this.allowChat = settings.allowChat;
            this.denyOwnerPost = settings.denyOwnerPost;
            this.denyTenantPost = settings.denyTenantPost;
            this.allowChatGroups = settings.allowChatGroups;
            this.disableEmail = settings.disableEmail;
            this.disableSms = settings.disableSms;
            this.disableNotifications = settings.disableNotifications;
            this.disableBillNotify = settings.disableBillNotify;
            this.allowStaffAdd = settings.allowStaffAdd;
            this.enableIntercom = settings.enableIntercom;
            this.noVehicleDelete = settings.noVehicleDelete;
            this.joinRejectMsg = settings.joinRejectMsg;
            this.mailReplyTo = settings.mailReplyTo;
            this.areaUnit = settings.areaUnit;
            this.hideTenantBill = settings.hideTenantBill;
            this.newFaceReco = settings.newFaceReco;
    }    

}
