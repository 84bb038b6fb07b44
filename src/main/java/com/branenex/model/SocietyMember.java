package com.branenex.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class SocietyMember implements Serializable {
	private static final long serialVersionUID = 1L;
	public long userId;
	public long societyId;
	public long addedBy;
	public Date addedDate;
	public long modifiedBy;
	public Date modifiedDate;
	public SocietyMemberType memberType;
	public SocietyPermissions permissions;
	/**
	 * Role is a free-form text that identifies the role of the member in the
	 * society. For e.g. MLA, MP, Secretary, etc..
	 */
	public String role;
	
	/**
	 * If the society member is marked out of society
	 */
	public boolean outOfSociety;
	
	public boolean noIntercomIn;
	public boolean noIntercomOut;
	
	public int ticketCategory;
	public List<TicketCategory> categories;
	
	/**
	 * Permissions start with the defaults of SocietyPermissions, so they are never null on a new
	 * member.
	 */
	public SocietyMember() {
		permissions = new SocietyPermissions();
	}

	/**
	 * Permissions get a fresh copy, but categories is shared with the source, so changes to that
	 * list show in both objects. A null permissions in the source throws NullPointerException.
	 */
	public void copy(SocietyMember member) {
		this.userId = member.userId;
		this.societyId = member.societyId;
		this.addedBy = member.addedBy;
		this.addedDate = member.addedDate;
		this.modifiedBy = member.modifiedBy;
		this.modifiedDate = member.modifiedDate;
		this.memberType = member.memberType;
		this.permissions = new SocietyPermissions(member.permissions);
		this.role = member.role;
		this.outOfSociety = member.outOfSociety;
		this.noIntercomIn = member.noIntercomIn;
		this.noIntercomOut = member.noIntercomOut;
		this.ticketCategory = member.ticketCategory;
		this.categories = member.categories;
	}

	/**
	 * Delegates to copy, so the same sharing rules apply.
	 */
	public SocietyMember(SocietyMember member) {
		copy(member);
	}
}
