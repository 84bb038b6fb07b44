/*
 * Two int state fields for a staff id; their default of 0 equals STATE_NO.
 */
package com.branenex.model;

public class StaffState {

	public static final int STATE_UNKNOWN = -1, STATE_NO = 0, STATE_YES = 1;
	
	public long id;
	public int present;
	public int wentOut;

}
