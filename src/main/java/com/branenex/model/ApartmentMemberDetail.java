/*
 * Pairs a User record with an ApartmentMember record; no logic.
 */
package com.branenex.model;

import java.io.Serializable;

public class ApartmentMemberDetail implements Serializable {
	public User userInfo;
	public ApartmentMember memberInfo;
}
