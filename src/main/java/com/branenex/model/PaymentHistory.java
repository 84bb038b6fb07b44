/*
 * One log entry on a payment: a message plus who added it and when.
 */
package com.branenex.model;

import java.util.Date;

public class PaymentHistory {

	public long id;
	public Date addedOn;
	public long addedBy;
	public String addedByName;
	public String message;
}
