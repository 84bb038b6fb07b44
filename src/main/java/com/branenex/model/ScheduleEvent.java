/*
 * Pairs a vendor name with a list of ScheduleReminder entries.
 */
package com.branenex.model;

import java.util.List;

public class ScheduleEvent {

	public String vendorName;
	public List<ScheduleReminder> scheduleReminders;

}
