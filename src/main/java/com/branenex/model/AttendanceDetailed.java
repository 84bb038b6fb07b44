/*
 * Absent, present and violation counts alongside the per-day AttendanceGroup list.
 */
package com.branenex.model;

import java.util.List;

public class AttendanceDetailed {
	public int absent;
	public int present;
	public int violations;
	public List<AttendanceGroup> attendance;
}
