/*
 * Serializable named ticket category of a society; the three constants are codes kept apart from
 * the category records themselves.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class TicketCategory implements Serializable {

	public static final int TICKET_CATEGORY_NONE = 0, TICKET_CATEGORY_ALL = 1,
		TICKET_CATEGORY_SELECTED = 2;

	public long id;
	public long societyId;
	public Date addedOn;
	public long addedBy;
	public String name;
	
}
