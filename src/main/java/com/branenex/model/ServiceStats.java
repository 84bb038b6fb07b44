/*
 * Public counters for users and societies, in total and for the last week.
 */
package com.branenex.model;

public class ServiceStats {
	public long userCount;
	public long societyCount;
	
	public long usersAddedInLastWeek;
	public long societiesAddedInLastWeek;
}
