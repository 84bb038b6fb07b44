/*
 * Serializable SMS template text for a society, with the list of tokens it uses.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.List;

public class SmsTemplate implements Serializable {
	public long id;
	public long societyId;
	
	public String template;
	public List<SmsTemplateToken> tokens;
}
