/*
 * Pairs an ApartmentStaff link with a SocietyStaff record; fields only.
 */
package com.branenex.model;

public class ApartmentStaffDetails {
	public ApartmentStaff apartmentStaff;
	public SocietyStaff societyStaff;

}
