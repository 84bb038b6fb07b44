/*
 * Record of a token for a user, with an added time and a sandbox flag.
 */
package com.branenex.model;

import java.util.Date;

public class ApnRegistration {

	public long userId;
	public long id;
	public Date addedOn;
	public String token;
	public boolean sandbox;
}
