/*
 * Contact entry for calling, which can nest its own members as further contacts, forming a tree.
 */
package com.branenex.model;

import java.util.List;

public class CallContact {
	public String name;
	public long userId;
	public long photoTag;
	public String description;
	public long societyId;
	public long flatId;
	public int itemGroup;
	public int itemOrder;
	public List<CallContact> members;
}
