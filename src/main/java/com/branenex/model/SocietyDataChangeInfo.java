/*
 * Gives named accessors over the keyed change tags kept by DataChangeInfo, one key per society
 * data kind. Each set, get and isChanged method passes its fixed key constant to setChangeTag,
 * getChangeTag or isChanged in the parent, so all state lives there and the three methods for one
 * kind share the same entry.
 */
package com.branenex.model;

public class SocietyDataChangeInfo extends DataChangeInfo {
	/**
	 * Key strings passed to the parent; several differ from their constant names, for example
	 * PAYMENT_SCHEDULE is "PSCHEDULE", so stored keys must be matched by value, not by name.
	 */
	public static final String MEMBER = "MEMBER";
	public static final String APARTMENT = "APARTMENT";
	public static final String PARKING = "PARKING";

	public static final String PAYMENT_SCHEDULE = "PSCHEDULE";
	
	public static final String BUILDING = "BUILDING";
	public static final String SOCIETY_GROUP = "SGROUP";
	public static final String SOCIETY_FACILITY = "SFACILITY";
	public static final String CHAT_GROUP = "CGROUP";

	/**
	 * The result comes entirely from DataChangeInfo.isChanged with key APARTMENT; how the tag is
	 * compared is decided there.
	 */
	public boolean isApartmentChanged(long changeTag) {
		return super.isChanged(APARTMENT, changeTag);
	}

	public boolean isBuildingChanged(long changeTag) {
		return super.isChanged(BUILDING, changeTag);
	}

	public boolean isChatGroupChanged(long changeTag) {
		return super.isChanged(CHAT_GROUP, changeTag);
	}

	public boolean isFacilityChanged(long changeTag) {
		return super.isChanged(SOCIETY_FACILITY, changeTag);
	}

	public boolean isMemberChanged(long changeTag) {
		return super.isChanged(MEMBER, changeTag);
	}

	public boolean isParkingChanged(long changeTag) {
		return super.isChanged(PARKING, changeTag);
	}

	public boolean isPaymentScheduleChanged(long changeTag) {
		return super.isChanged(PAYMENT_SCHEDULE, changeTag);
	}

	public boolean isSocietyGroupChanged(long changeTag) {
		return super.isChanged(SOCIETY_GROUP, changeTag);
	}

	/**
	 * Stores the tag under APARTMENT in the parent; a later isApartmentChanged or
	 * getApartmentChangeTag reads that same entry.
	 */
	public void setApartmentChangeTag(long changeTag) {
		super.setChangeTag(APARTMENT, changeTag);
	}

	public void setBuildingChangeTag(long changeTag) {
		super.setChangeTag(BUILDING, changeTag);
	}

	public void setChatGroupChangeTag(long changeTag) {
		super.setChangeTag(CHAT_GROUP, changeTag);
	}

	public void setFacilityChangeTag(long changeTag) {
		super.setChangeTag(SOCIETY_FACILITY, changeTag);
	}

	public void setMemberChangeTag(long changeTag) {
		super.setChangeTag(MEMBER, changeTag);
	}

	public void setParkingChangeTag(long changeTag) {
		super.setChangeTag(PARKING, changeTag);
	}

	public void setPaymentScheduleChangeTag(long changeTag) {
		super.setChangeTag(PAYMENT_SCHEDULE, changeTag);
	}

	public void setSocietyGroupChangeTag(long changeTag) {
		super.setChangeTag(SOCIETY_GROUP, changeTag);
	}
	
	/**
	 * Returns whatever the parent holds under APARTMENT; the other getters below do the same for
	 * their own keys.
	 */
	public long getApartmentChangeTag() {
		return super.getChangeTag(APARTMENT);
	}

	public long getBuildingChangeTag() {
		return super.getChangeTag(BUILDING);
	}

	public long getChatGroupChangeTag() {
		return super.getChangeTag(CHAT_GROUP);
	}

	public long getFacilityChangeTag() {
		return super.getChangeTag(SOCIETY_FACILITY);
	}

	public long getMemberChangeTag() {
		return super.getChangeTag(MEMBER);
	}

	public long getParkingChangeTag() {
		return super.getChangeTag(PARKING);
	}

	public long getPaymentScheduleChangeTag() {
		return super.getChangeTag(PAYMENT_SCHEDULE);
	}

	public long getSocietyGroupChangeTag() {
		return super.getChangeTag(SOCIETY_GROUP);
	}

}
