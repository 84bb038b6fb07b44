/*
 * Serializable record of one SMS send: the sender, text, count, failure flag and error text, plus
 * a recipient list that starts empty.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SocietySmsRequest implements Serializable {

	public long id, societyId, addedBy;
	public Date addedOn;
	public String addedByName;
	public int smsCount;
	public boolean failed;
	public String error;
	public String message;
	
	public List<SmsRecipient> recipients = new ArrayList<SmsRecipient>();
	
}
