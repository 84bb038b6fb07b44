/*
 * A named member group with photo, member count and who added it and when.
 */
package com.branenex.model;

import java.util.Date;

public class MemberGroup {
  public long id;
  public String name;
  public long photoId;
  public int memberCount;
  public long addedBy;
  public String addedByName;
  public Date addedOn;
}
