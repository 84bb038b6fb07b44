/*
 * Lists nine kinds of society data, used as SocietyDataChanged.changeType.
 */
package com.branenex.model;

public enum SocietyDataChangeType {
	Society,
	Building,
	Apartment,
	ParkingSlot,
	Members,
	PaymentSchedule,
	SocietyGroup,
	ChatGroup,
	Facility
}
