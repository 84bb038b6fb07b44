/*
 * Serializable record of one vehicle: id, registration number, type and owner id.
 */
package com.branenex.model;

import java.io.Serializable;

public class Vehicle implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public long id;
	public String registrationNumber;
	public VehicleType type;
	public long ownerId;
}
