/*
 * Holds one flat's answer to a visitor, including how a parcel left at the gate was handled.
 */
package com.branenex.model;

import java.io.Serializable;

public class VisitorApprover implements Serializable {

	/**
	 * Codes for state. A new record starts at STATE_PENDING because ints default to 0. Codes 3 to
	 * 6 cover parcels left at, kept at, refused at and collected from the gate.
	 */
	public static final int STATE_PENDING = 0;
	public static final int STATE_APPROVED = 1;
	public static final int STATE_REJECTED = 2;
	public static final int STATE_LEAVE_AT_GATE = 3;
	public static final int KEPT_AT_GATE = 4;
	public static final int REJECTED_TO_KEEP_AT_GATE = 5;
	public static final int COLLECTED_FROM_GATE = 6;

	public long visitorId;
	public long flatId;
	public String flatNo;
	public long userId;
	public String userName;
	public int state;
	public String givenTo; // Name of resident to which delivery is given
	public long parcelId;
	
	@Deprecated
	public boolean approved;
}
