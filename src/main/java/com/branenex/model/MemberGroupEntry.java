/*
 * A member's details within a group, adding the group id and an admin flag.
 */
package com.branenex.model;

public class MemberGroupEntry extends SocietyMemberDetail {
  public long groupId;
  public boolean isAdmin;
}
