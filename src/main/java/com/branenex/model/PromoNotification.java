package com.branenex.model;

import java.util.Date;

/**
 * A promotional message with a title and image, linked to a userId and a merchantId, and carrying
 * two time zone strings.
 */
public class PromoNotification {

	public long id;
	public long addedBy;
	public Date addedOn;
	public long userId;
	public long merchantId;
	public String timezone1;
	public String timezone2;
	public String message;
	public String title;
	public String imageUrl;
}
