/*
 * Logs a member at the gate: user, flats, member type, entry and exit gates and times, plus an
 * etag value.
 */
package com.branenex.model;

import java.util.Date;
import java.util.List;

public class MemberGateEntry {
  public long id;
  public long societyId;
  public long userId;
  public List<Long> flatIds;
  public String flatsNo;
  public String name;
  public ApartmentMemberType memberType;
  public int subType;
  public int inGate;
  public int outGate;
  public Date inTime;
  public Date outTime;
  public long etag;
}
