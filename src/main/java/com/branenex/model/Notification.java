/*
 * Push notification record holding its target (society, topic and a token map), its content,
 * delivery options such as priority, TTL and per-platform opt-outs, and scheduling fields. The
 * copy constructor duplicates every field and gives the copy its own tokens map, so changing one
 * map does not change the other. The Date fields stay shared between original and copy.
 */
package com.branenex.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Notification {

	public long id;

	public long societyId;
	public String topic;
	public NotificationType notificationType;
	public String title;
	public String message;
	
	public String imageUrl;
	/**
	 * If true, this Object represents Notification message Only and no data
	 * payload must be contained.
	 */
	public boolean messageOnly;
	public boolean partial;
	public boolean highPriority;
	public int ttl;
	public Date addedDate;
	public long addedBy;
	public String addedByName;

	public boolean noWeb;
	public boolean noIOS;

	public Map<String, String> tokens;

	public Date scheduled;
	public long scheduleBucket;

	/**
	 * Starts with an empty tokens map so callers can put entries without a null check.
	 */
	public Notification() {
		this.tokens = new HashMap<String, String>();
	}

	/**
	 * other and other.tokens must be non-null, because the HashMap copy constructor throws on a
	 * null map. Only the map itself is new; the Date objects and the map's values are the same
	 * references as in other.
	 */
	public Notification(Notification other) {
		id = other.id;
		addedBy = other.addedBy;
		addedByName = other.addedByName;
		addedDate = other.addedDate;
		topic = other.topic;
		notificationType = other.notificationType;
		societyId = other.societyId;
		title = other.title;
		message = other.message;
		imageUrl = other.imageUrl;
		messageOnly = other.messageOnly;
		scheduled = other.scheduled;
		scheduleBucket = other.scheduleBucket;
		partial = other.partial;
		highPriority = other.highPriority;
		ttl = other.ttl;
		noWeb = other.noWeb;
		noIOS = other.noIOS;
		tokens = new HashMap<String, String>(other.tokens);
	}
}
