/*
 * Costing result for an SMS request: per-message, coded and total costs, the available count, and
 * two maps from long ids to ints that start empty.
 */
package com.branenex.model;

import java.util.HashMap;
import java.util.Map;

public class SocietySmsCost {

	public SocietySmsRequest request;
	public int messageCost;
	public int availableSms;
	public int costCode1, costCode2, costCode3, costCode4;
	public int totalCost;
	public Map<Long, Integer> deepCost1 = new HashMap<Long, Integer>();
	public Map<Long, Integer> deepCost2 = new HashMap<Long, Integer>();
	
}
