/*
 * Holds visitor counts: visitors in the society, the current count and the previous count, with a
 * trend series of intervals.
 */
package com.branenex.model;

import java.util.List;

public class VisitorSummary 
{
	public int  visitorsInSociety;
	public int visitorsCountCurrent ;
	public int visitorsCountPrevious;
	public List<StatInterval> visitorsTrend;
}
