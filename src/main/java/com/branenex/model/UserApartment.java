/*
 * Pairs an apartment with an apartment member entry.
 */
package com.branenex.model;

public class UserApartment {
	public Apartment apartment;
	public ApartmentMember member;
}
