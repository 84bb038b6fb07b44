/*
 * Record naming a society, the kind of data changed and its change tag.
 */
package com.branenex.model;

public class SocietyDataChanged {
	public SocietyDataChangeType changeType;
	public long changeTag;
	public long societyId;
}
