/*
 * One history note, with its text, author id and name, and time added.
 */
package com.branenex.model;

import java.util.Date;

public class HistoryItem {
  public long id;
  public String message;
  public long addedBy;
  public String addedByName;
  public Date addedOn;
}
