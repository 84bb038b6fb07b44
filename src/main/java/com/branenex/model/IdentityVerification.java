/*
 * Links a user identity and its tag to a verification code for a user id.
 */
package com.branenex.model;

public class IdentityVerification {
  public String identityTag;
  public String userIdentity;
  public String verificationCode;
  public long userId;
}
