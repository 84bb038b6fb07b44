package com.branenex.model;

public class PasswordReset {

	/**
	 * Holds the reset key during the request step and the new password during the ready step.
	 */
	public String loginId;
	// Used during password reset request
	public String resetKey;
	// Used during password reset ready event
	public String password;
}
