/*
 * One execution of a schedule for an instance date, with who created it, when it started and
 * ended, and any runError text.
 */
package com.branenex.model;

import java.util.Date;

public class ScheduleRun {

	public long id;
	public long scheduleId;
	public long createdBy;
	public String createdByName;
	public Date instanceDate;
	public Date startedOn;
	public Date endedOn;
	public String runError;
}
