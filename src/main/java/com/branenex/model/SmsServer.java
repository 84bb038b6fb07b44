/*
 * Configuration record for one SMS provider endpoint: enable and message-kind flags, an order
 * value, dial code, URL, encoding, headers, body and a POST switch.
 */
package com.branenex.model;

public class SmsServer {
	public String provider;
	
	public boolean enabled;
	public boolean serviceMessage;
	public boolean societyMessage;
	public boolean methodPost;
	
	public int order;
	public int dialCode;
	
	public String url;
	public String unicode;
	public String messageEncoding;
	public String headers;
	public String body;
	
	public boolean serverNeedDialCode;
}
