/*
 * Maps string codes to long version numbers so a caller can test whether a code's stored version
 * differs from one it holds; both constructors start from a map, so changeTags is non-null unless
 * reassigned.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataChangeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public Map<String, Long> changeTags;

	public DataChangeInfo() {
		changeTags = new HashMap<>();
	}
	
	/**
	 * Builds a new HashMap from the source's entries, so later puts on either object do not reach
	 * the other.
	 */
	public void copy(DataChangeInfo dci) {
		changeTags = new HashMap<>(dci.changeTags);
	}
	
	/**
	 * An absent code reads as 0, so a stored 0 looks the same as no entry.
	 */
	public long getChangeTag(String code) {
		if(changeTags.containsKey(code)) return changeTags.get(code);
		return 0;
	}
	
	/**
	 * Unknown codes count as unchanged; with {a=5}, isChanged("a",5) is false, ("a",6) true,
	 * ("b",1) false.
	 */
	public boolean isChanged(String code, long version) {
		if(changeTags.containsKey(code)) return changeTags.get(code).compareTo(version) != 0;
		else return false;
	}
	
	public void setChangeTag(String code, long version) {
		changeTags.put(code, version);
	}
	
	public DataChangeInfo(DataChangeInfo dci) {
		copy(dci);
	}
}
