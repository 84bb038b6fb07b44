/*
 * One checkpoint of a patrol configuration, with coordinates, a uniqueId and itemOrder for its
 * position.
 */
package com.branenex.model;

public class PatrollingPoint {

	public long id;
	public long configId;
	public String uniqueId;
	public String name;
	public double latitude;
	public double longitude;
	public int itemOrder;
}
