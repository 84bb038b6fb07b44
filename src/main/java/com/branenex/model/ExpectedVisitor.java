/*
 * Serializable pre-announced visitor for a flat. It holds kind, name, mobile with dial code,
 * email, purpose and address, who added it and when, and an OTP with an OTP-less flag. It also
 * holds a photo id, parent society, vendor type, a permanent flag and a visiting time with a
 * withTime flag.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class ExpectedVisitor implements Serializable {
	public long id;
	public long flatId;
	public String flatShortName;
	public int type;
	public String name;
	public String mobile;
	public int dialCode;
	public String email;
	public String purpose;
	public String address;
	public long addedBy;
	public Date addedOn;
	public String visitorOtp;
	public long parentSociety;
	public String addedByName;
	public long visitorPhoto;
	public long societyId;
	public boolean permanent;
	public Date visitingTime;
	public boolean withTime;
	public int vendorType;
	public boolean otpLess;
}
