/*
 * Serializable challan number and photo id tied to an item id.
 */
package com.branenex.model;

import java.io.Serializable;

public class TripChallan implements Serializable {

	public long id;
	public String challanNo;
	public long photoId;
	public long itemId;
	
}
