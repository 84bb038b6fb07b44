/*
 * Collects the users, buildings, tagged flats, flat and society memberships, parking slots and
 * error messages that are gathered for import into a new society.
 */
package com.branenex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Container class to importData which is to be imported to a new society.
 *
 */
public class SocietyImportData {
	public List<User> users;
	public List<SocietyBuilding> buildings;
	public List<SocietyImportDataFlat> apartments;
	public List<ApartmentMember> apartmentMembers;
	public List<SocietyMember> societyMembers;
	public List<ParkingSlot> parkings;
	public List<String> errors;

	/**
	 * Starts every list empty rather than null, so callers can add to any of them, or read errors,
	 * without null checks.
	 */
	public SocietyImportData() {
		users = new ArrayList<User>();
		buildings = new ArrayList<SocietyBuilding>();
		apartments = new ArrayList<SocietyImportDataFlat>();
		apartmentMembers = new ArrayList<ApartmentMember>();
		societyMembers = new ArrayList<SocietyMember>();
		parkings = new ArrayList<ParkingSlot>();
		errors = new ArrayList<String>();
	}
}
