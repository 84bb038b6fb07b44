/*
 * Push registration for one user's device: app version, messaging token, platform string,
 * per-category notification flags and an optional added date.
 */
package com.branenex.model;

import java.util.Date;

public class DeviceRegistration {
	public final static String TYPE_ANDROID = "android";
	public final static String TYPE_WEB = "web";
	public final static String TYPE_IOS = "ios";
	
	public long id;
	public String appVersion;
	public String firebaseToken;
	public long userId;
	public boolean notice;
	public boolean meeting;
	public boolean visitor;
	public boolean chat;
	public boolean other;
	public String deviceType;
	@Optional
	public Date addedDate;
}
