/*
 * Int codes for SMS target kinds, from 0 for a single user through 9 for flat tenants.
 */
package com.branenex.model;

public class SmsTargetType {
	/**
	 * User, value 0, is also what an int field holds before it is set.
	 */
	public static final int User = 0;
	public static final int SocietyAll = 1;
	public static final int SocietyAdmin = 2;
	public static final int SocietyManagers = 3;
	public static final int SocietyOwners = 4;
	public static final int SocietyFlat = 5;
	public static final int SocietyBlock = 6;
	public static final int FlatOwners = 7;
	
	public static final int SocietyTenants = 8;
	public static final int FlatTenants = 9;
	
	public static final int MAX = 8;
}
