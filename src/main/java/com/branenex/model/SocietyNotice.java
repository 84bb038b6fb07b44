/*
 * Serializable notice posted to a society. It carries author and edit stamps, message text,
 * attachment ids, read state, an importance flag, an optional linked meeting and a target audience
 * given by the TARGET_* codes. The default constructor starts attachments as an empty list, and
 * the copy constructor copies that list into a new one, so adding to or removing from one notice's
 * list does not change the other.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SocietyNotice implements Serializable {

	/**
	 * The target codes skip 3, so a targetType of 3 matches none of them.
	 */
	public static final int TARGET_ALL = 0;
	public static final int TARGET_FLAT = 1;
	public static final int TARGET_OWNERS = 2;
	public static final int TARGET_MGMT = 4;
	public static final int TARGET_BLOCK = 5;
	public static final int TARGET_TENANTS = 6;

	private static final long serialVersionUID = 1L;

	public long id;
	public long societyId;
	public long addedBy;
	public long modifiedBy;
	public Date addedDate;
	public Date modifiedDate;
	public String subject;
	public String message;
	public long messageId;

	public List<Long> attachments;
	
	public boolean read;
	public boolean published;
	public Date readOn;
	public int readCount;
	
	public boolean hasAttachment;
	public boolean important;
	
	public long meetingId;
	public String lang;
	
	public int targetType;
	public long targetId;
	public String targetName;
	
	public SocietyNotice() {
		attachments = new ArrayList<Long>();
	}

	public SocietyNotice(SocietyNotice notice) {
		this.id = notice.id;
		this.societyId = notice.societyId;
		this.addedBy = notice.addedBy;
		this.modifiedBy = notice.modifiedBy;
		this.addedDate = notice.addedDate;
		this.modifiedDate = notice.modifiedDate;
		this.subject = notice.subject;
		this.message = notice.message;
		this.messageId = notice.messageId;
		// Throws NullPointerException if the source's attachments was set to null, because the
		// ArrayList copy constructor reads the given collection.
		this.attachments = new ArrayList<Long>(notice.attachments);
		this.read = notice.read;
		this.published = notice.published;
		this.readOn = notice.readOn;
		this.readCount = notice.readCount;
		this.hasAttachment = notice.hasAttachment;
		this.important = notice.important;
		this.meetingId = notice.meetingId;
		this.lang = notice.lang;
		this.targetType = notice.targetType;
		this.targetId = notice.targetId;
		this.targetName = notice.targetName;
	}
}
