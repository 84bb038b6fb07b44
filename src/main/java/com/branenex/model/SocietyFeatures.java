/*
 * Serializable set of per-society feature switches keyed by societyId, one boolean per feature
 * area; each switch is false until set.
 */
package com.branenex.model;

import java.io.Serializable;

public class SocietyFeatures implements Serializable {
	public long societyId;
	public boolean accounts;
	public boolean documents;
	public boolean payment;
	public boolean facility;
	public boolean vehicles;
	public boolean parking;
	public boolean blocks;
	public boolean staff;
	public boolean visitor;
	public boolean sms;
	public boolean chat;
	public boolean meetings;
	public boolean polls;
}
