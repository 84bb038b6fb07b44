/*
 * A labelled span from eventStart to eventEnd; fields only.
 */
package com.branenex.model;

import java.util.Date;

public class AxisInterval {
	public Date eventStart;
	public Date eventEnd;
	public String label;
}
