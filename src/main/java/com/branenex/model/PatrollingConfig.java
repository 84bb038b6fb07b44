/*
 * Recurring patrol setup for a society, with timing held as minute and day counts, progress dates
 * lastProcessed and nextRunDay, a paused switch, and its PatrollingPoint checkpoints.
 */
package com.branenex.model;

import java.util.Date;
import java.util.List;

public class PatrollingConfig {

	public long id;
	public long societyId;
	public long addedBy;
	public Date addedOn;
	public String name;
	public int startMinute;
	public int repeatDays;
	public int repeatMinute;
	public int repeatTimes;
	public Date lastProcessed;
	public Date nextRunDay;
	public boolean paused;
	public List<PatrollingPoint> points;
}
