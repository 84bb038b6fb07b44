/*
 * Pairs a society's vehicle entry with the vehicle record it refers to.
 */
package com.branenex.model;

import java.io.Serializable;

public class SocietyVehicleDetail implements Serializable {

	public SocietyVehicle societyEntry;
	public Vehicle vehicle;

}
