/*
 * Building record within a society; every field other than id, society, name and floor count
 * carries the Optional annotation.
 */
package com.branenex.model;

import java.util.Date;

public class SocietyBuilding {
	public long id;
	
	public long societyId;
	
	public String name;
	
	@Optional
	public String shortName;
	
	public int floors;
	
	@Optional
	public float latitude;
	
	@Optional
	public float longitude;
	
	@Optional
	public long addedBy;
	@Optional
	public Date addedDate;
	
	@Optional
	public long modifiedBy;
	@Optional
	public Date modifiedDate;
	
	@Optional
	public int buildingNumber;
}
