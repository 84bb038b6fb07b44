/*
 * A directory entry pairing a member with the list of flats linked to them.
 */
package com.branenex.model;

import java.util.List;

public class MemberDirectoryItem {
  public SocietyMemberDetail member;
  public List<MemberDirectoryFlatItem> apartments;
}
