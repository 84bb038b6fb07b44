/*
 * The three states an Apartment's allocationStatus can hold.
 */
package com.branenex.model;

public enum ApartmentAllocationStatus {
	Vacant, Rented, SelfOccupied
}
