package com.branenex.model;

import java.util.List;

/**
 * Payment and bill trends for one flat, as amount intervals.
 */
public class FlatAccountsSummary {
	public long flatId;
	public String flatNo;
	public List<AmountInterval> paymentTrend;
	public List<AmountInterval> billsTrend;
}
