/*
 * One logged system event with its level, node, area, details and request context, plus related
 * society, user and reference.
 */
package com.branenex.model;

import java.util.Date;

public class SystemEvent {

	public long id;
	public Date eventTime;
	public SystemEventLevel level;
	public String node, area, details;
	public long societyId, userId, referenceId;
	public String serviceUser, requestUri, referenceClass;
	public boolean notified, skipMaxCheck;
	public String societyName, userName;
	
}
