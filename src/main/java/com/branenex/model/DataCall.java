/*
 * Holds one call between two users: caller and receiver with their flats, names and details. It
 * also records when the call was placed, answered and dropped, its state, its duration, and which
 * side lost the connection.
 */
package com.branenex.model;

import java.util.Date;

public class DataCall {
	/**
	 * Call states as int codes 0 to 4: calling, in progress, not answered, completed, busy.
	 */
	public static final int STATE_CALLING = 0; 
	public static final int STATE_IN_PROGRESS = 1;
	public static final int STATE_NOT_ANSWERED = 2;
	public static final int STATE_COMPLETED = 3;
	public static final int STATE_BUSY = 4;
	
	public long id;
	public long callerId;
	public long callerFlatId;
	public String callerDetails;
	public String callerName;
	public long receiverId;
	public long receiverFlatId;
	public String receiverName;
	public long receiverSocietyId;
	public String receiverDetails;
	public Date calledOn;
	public Date answeredOn;
	public Date disconnectedOn;
	public int state;
	public boolean callerLost;
	public long duration;
	public boolean receiverLost;
	public long societyId;
}
