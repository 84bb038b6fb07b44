/*
 * Taxable and TDS amounts for one named TDS: current, previous and payable.
 */
package com.branenex.model;

import java.math.BigDecimal;

public class TdsComputation {

	public String tdsName;
	public BigDecimal taxableCurrent, tdsCurrent;
	public BigDecimal taxablePrevious, tdsPayable;
	
}
