/*
 * Current and previous time ranges for a summary, plus axis intervals and a frequency code; an
 * unset frequency of 0 matches none of the codes.
 */
package com.branenex.model;

import java.util.Date;
import java.util.List;

public class SummaryMetaData {
	public static final int FREQUENCY_HOUR = 1, FREQUENCY_DAY = 2, FREQUENCY_MONTH = 3;
	
	public List<AxisInterval> axisIntervals;
	public Date startTime, endTime;
	public Date startTimePrev, endTimePrev;
	public int frequency;
}
