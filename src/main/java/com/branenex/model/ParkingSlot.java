/*
 * One parking slot in a society, tied to an apartmentId. Its area and coordinates are marked
 * @Optional, so they need not be supplied.
 */
package com.branenex.model;

public class ParkingSlot {

	public long id;
	public String slotNo;
	public long apartmentId;
	@Optional
	public int areaSquareInch;
	@Optional
	public float latitude;
	@Optional
	public float longitude;
	public long societyId;

}
