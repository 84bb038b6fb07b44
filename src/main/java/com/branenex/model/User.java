/*
 * Holds one user account's identity, contact, login and verification details as public fields. The
 * copy method and the copying constructor fill every field from another User. The fixed
 * serialVersionUID keeps the serialized form's version id from changing when the class is edited.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Codes for gender. A new User starts at 0 because ints default to zero, so unspecified is the
	 * default.
	 */
	public static final int GENDER_UNSPECIFIED = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	
	public long id;
	public long merchantId;
	public String loginId;
	public String email;
	public int dialCode;
	public String mobile;
	public String name;
	public String password;
	@Optional
	public boolean enabled;
	@Optional
	public boolean mobileVerified;
	@Optional
	public boolean emailVerified;
	@Optional
	public boolean registered;
	@Optional
	public boolean hideContact;
	public Date addedOn;
	public Date registeredOn;
	public Date modifiedOn;
	@Optional
	public long addedBySociety;
	@Optional
	public long photo;
	public int gender;

	public User() {
	}

	/**
	 * Copies each field by plain assignment, so the three Date fields stay shared with the source
	 * and a setTime on one shows in the other. A null argument throws NullPointerException.
	 */
	public void copy(User user) {
		id = user.id;
		merchantId = user.merchantId;
		loginId = user.loginId;
		email = user.email;
		dialCode = user.dialCode;
		mobile = user.mobile;
		name = user.name;
		password = user.password;
		enabled = user.enabled;
		mobileVerified = user.mobileVerified;
		emailVerified = user.emailVerified;
		registered = user.registered;
		hideContact = user.hideContact;
		addedOn = user.addedOn;
		registeredOn = user.registeredOn;
		modifiedOn = user.modifiedOn;
		addedBySociety = user.addedBySociety;
		photo = user.photo;
		gender = user.gender;
	}
	
	public User( User user ) {
		copy( user );
	}
}
