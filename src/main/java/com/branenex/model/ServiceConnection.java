/*
 * Serializable link from an organization and a society to a data source reached through
 * dataPullUrl. It holds an access token and key, a paused switch, sync timing through syncAfter
 * and monthDay with the lastSynced date, and two attribute ids for flats and unpaid status.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class ServiceConnection implements Serializable {

	public long id;
	public long organizationId;
	public long societyId;
	public boolean paused;
	public String accessToken;
	public String accessTokenKey;
	public String dataPullUrl;
	public String name;
	public int syncAfter;
	public Date lastSynced;
	// Day of the month to sync after
	public int monthDay;
	public long flatAttributeId;
	public long unpaidAttributeId;
}
