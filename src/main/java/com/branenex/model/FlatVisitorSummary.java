package com.branenex.model;

import java.util.List;

/**
 * Visitor trend for one flat as statistic intervals.
 */
public class FlatVisitorSummary {
	public long flatId;
	public String flatNo;
	public List<StatInterval> visitorTrend;
}
