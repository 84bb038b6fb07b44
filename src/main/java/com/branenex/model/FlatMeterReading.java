package com.branenex.model;

import java.util.Date;

/**
 * One meter reading for a flat: config, reading and sync times, consumption, society.
 */
public class FlatMeterReading {
	public long id;
	public long configId;
	public long flatId;
	public Date readingDate;
	public Date syncTime;
	public double consumption;
	public long societyId;
}
