/*
 * A request to add or remove a member on an apartment in a society. The member is named by
 * memberIdToManage if already created, or else by name, email and mobile. It also holds the member
 * type and sub-type, the requester and reason, and a rejected flag with its reason and time.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class ManageSocietyMemberRequest implements Serializable {
  public long id;
  public long societyId;
  public long apartmentId;
  public ManageMemberAction manageAction;
  // if member is already created.
  public long memberIdToManage;
  public String memberNameToManage;
  public String memberEmailToManage;
  public String memberMobile;
  public ApartmentMemberType apartmentMemberType;
  public int subType;
  public String rejectedReason;
  public Date rejectedOn;
  public Date requestedOn;
  public long requestedBy;

  // any message from the requester to society.
  public String message;
  public String requestedByName;
  public ManageSocietyMemberRequestReason reason;
  public String apartmentName;
  public boolean rejected;
  public String societyName;
}
