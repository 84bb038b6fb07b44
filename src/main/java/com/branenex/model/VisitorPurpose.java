/*
 * Describes one visit purpose: its display order, name, service name, vendor and service type
 * codes, and an optional linked expected visitor.
 */
package com.branenex.model;

public class VisitorPurpose {
	public int order;
	public String name;
	public String serviceName;
	public int vendorType;
	public int serviceType;
	public ExpectedVisitor expected;

	public VisitorPurpose() {
	}

	/**
	 * Copies every field. expected is assigned by reference, so the copy and the source share one
	 * ExpectedVisitor.
	 */
	public VisitorPurpose(VisitorPurpose vp) {
		this.name = vp.name;
		this.serviceName = vp.serviceName;
		this.vendorType = vp.vendorType;
		this.serviceType = vp.serviceType;
		this.order = vp.order;
		this.expected = vp.expected;
	}

	/**
	 * Sets every field except expected, which stays null.
	 */
	public VisitorPurpose(int order, int vendorType, int serviceType, String name, String serviceName) {
		this.order = order;
		this.name = name;
		this.serviceName = serviceName;
		this.vendorType = vendorType;
		this.serviceType = serviceType;
	}
}
