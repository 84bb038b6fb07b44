package com.branenex.model;

/**
 * Flat counts: total, with members, self-occupied, rented, vacant, and pending agreements and
 * verifications.
 */
public class FlatSummary {
	public int flatsCount;
	public int flatsWithMembers;
	public int selfOccupiedFlatsCount;
	public int rentedFlatsCount;
	public int vacantFlatsCount;
	public int pendingRentAgreementCount;
	public int pendingPoliceVerificationCount;
	
}
