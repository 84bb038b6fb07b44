/*
 * Member counts by role, login state, residency and ownership.
 */
package com.branenex.model;

public class MemberSummary {
  public int adminsCount;
  public int managersCount;
  public int membersCount;
  public int usersNotLoggedInCount;
  public int nonResidentCount;
  public int tenantsCount;
  public int ownersCount;
}
