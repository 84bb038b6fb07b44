package com.branenex.model;

import java.util.List;

/**
 * Directory row for a flat: apartment, members, owner id and name, photo tag and tags.
 */
public class FlatDirectoryItem {
	public Apartment apartment;
	public List<ApartmentMemberDetail> members;
	public long ownerId;
	public String ownerName;
	public long photoTag;
	public List<SocietyTag> tags;
}
