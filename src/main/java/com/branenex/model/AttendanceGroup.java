/*
 * One day's attendance, with entry and exit times, staff entries and fence violations.
 */
package com.branenex.model;

import java.util.Date;
import java.util.List;

public class AttendanceGroup {

	public static final int STATE_ABSENT = 0;
	public static final int STATE_PRESENT = 1;
	public static final int STATE_LEAVE = 2;
	public static final int STATE_HOLIDAY = 3;

	/**
	 * One of the STATE_ codes 0 to 3; absent (0) is also the default.
	 */
	public int state;
	public Date day;
	public Date entryTime;
	public Date exitTime;

	public List<StaffAttendance> entries;
	public List<FenceViolation> violations;
}
