/*
 * Int status codes that ResourceState uses, with Ok at 110001 and VerificationFailed one above it.
 */
package com.branenex.model;

public class ResourceStatusCodes {
	public static final int Ok = 110001;
	public static final int VerificationFailed = 110002;
}
