package com.branenex.model;

/**
 * Shared contact card, attached to chat messages as a list.
 */
public class ChatContact {
	public long id;
	public String contact;
	public String type;
	public String displayName;
	public String company;
}
