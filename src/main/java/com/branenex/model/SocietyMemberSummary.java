/*
 * Summary row for one society member: flat, vehicle and ticket counts, dues, defaulter flag, and
 * first flat and vehicle.
 */
package com.branenex.model;

import java.math.BigDecimal;

public class SocietyMemberSummary {
	public SocietyMemberDetail member;
	public int flatCount;
	public int vehicles;
	public int ticketCount;
	public BigDecimal dues;
	public boolean defaulter;
	public Apartment firstFlat;
	public Vehicle firstVehicle;
}
