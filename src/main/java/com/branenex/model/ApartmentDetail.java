/*
 * Pairs an Apartment with a list of member details; the list is marked @Optional.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.List;

public class ApartmentDetail implements Serializable {
	public Apartment apartment;
	@Optional
	public List<ApartmentMemberDetail> apartmentMembers;
}
