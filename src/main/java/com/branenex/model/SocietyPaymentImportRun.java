/*
 * Record of one run of a payment import setup: due and invoice dates, start and end times, input
 * file, job status, message and a settled flag.
 */
package com.branenex.model;

import java.util.Date;

public class SocietyPaymentImportRun {
	public long id;
	public long configId;
	public Date dueDate;
	public Date invoiceDate;
	public Date addedOn;
	public long addedBy;
	public Date startedOn;
	public Date endedOn;
	public String fileName;
	public long fileId;
	public int jobStatus;
	public String message;
	public boolean paymentSettled;
	
	public String addedByName;
}
