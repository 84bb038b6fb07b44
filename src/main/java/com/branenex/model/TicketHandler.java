/*
 * Contact card for a ticket handler, with a type code, a photo flag and a long modification stamp.
 */
package com.branenex.model;

public class TicketHandler {

	public long handlerId;
	public int handlerType;
	public String name;
	public String email;
	public String mobile;
	public String description;
	public boolean hasPhoto;
	public long modifiedOn;
	
}
