/*
 * A referral scheme with its duration in days, a referral limit, the flat and member counts it
 * needs, a number of referrer months, and its SocietyReferral entries.
 */
package com.branenex.model;

import java.util.List;

public class ReferScheme {

	public long id;
	public String name;
	public String title;
	public String description;
	public int schemeDays;
	public int allowedReferrals;
	public int flatNeeded;
	public int memberNeeded;
	public int referrerMonths;
	
	public List<SocietyReferral> referrals;
}
