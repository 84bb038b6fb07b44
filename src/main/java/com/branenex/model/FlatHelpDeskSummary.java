package com.branenex.model;

/**
 * Per-flat counts of help desk tickets raised and closed, current and previous.
 */
public class FlatHelpDeskSummary {
	public long flatId;
	public String flatNo;
	public int ticketsRaisedPrevious;
	public int ticketsRaisedCurrent;
	public int ticketsClosedPrevious;
	public int ticketsClosedCurrent;
}
