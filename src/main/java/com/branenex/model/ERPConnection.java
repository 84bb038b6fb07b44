/*
 * Link from a society to an external system of kind code 0 to 2, with bridge id, host name and IP,
 * sync start, last sync, last error and pause flag.
 */
package com.branenex.model;

import java.util.Date;

public class ERPConnection {
	public static final int TYPE_TALLY = 0;
	public static final int TYPE_SAP = 1;
	public static final int TYPE_INNOVENTRY = 2;
	
	public long id;
	public String name;
	public int type;
	public long societyId;
	public long addedBy;
	public Date addedOn;
	public String bridgeId;
	public String lastError;
	public Date lastSync;
	public boolean paused;
	public String hostName;
	public String hostIP;
	public Date syncFrom;
}
