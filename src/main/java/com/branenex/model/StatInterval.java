/*
 * One indexed integer value at an event time, for a statistics series.
 */
package com.branenex.model;

import java.util.Date;

public class StatInterval {

	public Date eventTime;
	public int index;
	public int value;

}
