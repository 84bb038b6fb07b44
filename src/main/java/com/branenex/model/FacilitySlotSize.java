/*
 * Deprecated slot lengths: a day, an hour, half an hour or custom.
 */
package com.branenex.model;

@Deprecated
public enum FacilitySlotSize {
	Day,
	Hour,
	HalfHour,
	Custom
}
