/*
 * Models a help-desk ticket for a flat in a society. It holds the category, author, subject and
 * details, a state code, who resolved or closed it, the assignee, attachments and a message
 * thread. The int constants give codes for the state and handler fields, which are plain ints, so
 * out-of-range values pass unchecked.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HelpDeskTicket implements Serializable {
  /**
   * Handler kind codes, numbered 0 to 2.
   */
  public static final int HANDLER_TYPE_SOCIETY = 0;
  public static final int HANDLER_TYPE_VENDOR = 1;
  public static final int HANDLER_TYPE_STAFF = 2;

  /**
   * Lifecycle codes run from new (0) to closed (3); nothing here enforces the order between them.
   */
  public static final int STATE_NEW = 0;
  public static final int STATE_PENDING = 1;
  public static final int STATE_RESOLVED = 2;
  public static final int STATE_CLOSED = 3;
  public long id;
  public long societyId;
  public long flatId;
  public String flatShortName;
  public long memberId;
  public String memberName;
  public long categoryId;
  public String categoryName;
  public long createdBy;
  public Date createdDate;
  public Date modifiedDate;
  public String subject;
  public String details;
  public int state;
  public boolean community;
  public long resolvedBy;
  public Date resolvedOn;
  public String resolvedByName;
  public int resolvedByType;
  public long closedBy;
  public Date closedDate;
  public String closedByName;
  public int closedByType;
  public long assignedTo;
  public String assignedToName;
  public int handlerType;
  /**
   * The no-argument constructor fills this with an empty list, so callers can add to it at once.
   */
  @Optional
  public List<Long> attachments;
  public List<HelpDeskTicketMessage> messages;
  public String ticketNo;

  public HelpDeskTicket() {
    this.attachments = new ArrayList<>();
  }

  /**
   * Copies field by field, so messages is not copied and the copy's thread starts as null.
   * Attachments and the Date fields are shared by reference, so adding to one ticket's attachment
   * list also changes the source's list.
   */
  public HelpDeskTicket(HelpDeskTicket source) {
    this.id = source.id;
    this.societyId = source.societyId;
    this.flatId = source.flatId;
    this.flatShortName = source.flatShortName;
    this.memberId = source.memberId;
    this.memberName = source.memberName;
    this.categoryId = source.categoryId;
    this.categoryName = source.categoryName;
    this.createdBy = source.createdBy;
    this.createdDate = source.createdDate;
    this.modifiedDate = source.modifiedDate;
    this.subject = source.subject;
    this.details = source.details;
    this.state = source.state;
    this.community = source.community;
    this.resolvedBy = source.resolvedBy;
    this.resolvedOn = source.resolvedOn;
    this.resolvedByName = source.resolvedByName;
    this.resolvedByType = source.resolvedByType;
    this.closedBy = source.closedBy;
    this.closedDate = source.closedDate;
    this.closedByName = source.closedByName;
    this.closedByType = source.closedByType;
    this.assignedTo = source.assignedTo;
    this.assignedToName = source.assignedToName;
    this.handlerType = source.handlerType;
    this.attachments = source.attachments;
    this.ticketNo = source.ticketNo;
  }
}
