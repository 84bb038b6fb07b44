/*
 * One flat in a member's directory entry, with the member's type and sub-type there.
 */
package com.branenex.model;

public class MemberDirectoryFlatItem {
  public Apartment apartment;
  public ApartmentMemberType memberType;
  public int memberSubType;
}
