package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry in a ticket's conversation; handlerType uses the HelpDeskTicket HANDLER_TYPE_ values.
 */
public class HelpDeskTicketMessage implements Serializable {
  public long id;
  public String title;
  public String message;
  public int handlerType;
  public long addedBy;
  public String addedByName;
  public Date addedDate;
  // attachmentId in case it's only a file.
  public long fileId;
}
