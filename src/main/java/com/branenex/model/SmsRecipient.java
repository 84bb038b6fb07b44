/*
 * Describes one SMS target by name, mobile number, SmsTargetType value and target id; every
 * constructor except the no-argument and type-only ones sets the type to SmsTargetType.User.
 */
package com.branenex.model;

import com.branenex.utils.MobileNumberUtils;

import java.io.Serializable;

public class SmsRecipient implements Serializable {
	public String name;
	public String mobile;
	public int targetType;
	public long targetId;
	
	public SmsRecipient() {
		
	}

	public SmsRecipient(User user) {
		this.targetType = SmsTargetType.User;
		this.name = user.name;
		this.mobile = MobileNumberUtils.getFullMobileNumber(user);
		
		this.targetId = user.id;
	}
	
	public SmsRecipient(User user, String mobile) {
		this.targetType = SmsTargetType.User;
		this.name = user.name;
		this.mobile = mobile;
		
		this.targetId = user.id;
	}

	/**
	 * Used when only a number is known: name becomes empty and targetId 0.
	 */
	public SmsRecipient(String mobile) {
		this.targetType = SmsTargetType.User;
		this.name = "";
		this.mobile = mobile;
		
		this.targetId = 0;
	}
	
	public SmsRecipient(int targetType) {
		this.targetType = targetType;
	}
}
