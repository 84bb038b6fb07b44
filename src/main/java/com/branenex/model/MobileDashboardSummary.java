/*
 * Counts shown on a mobile dashboard, such as members, staff, visitors and tickets.
 */
package com.branenex.model;

public class MobileDashboardSummary {
  public int memberCount;
  public int staffCount;
  public int chatCount;
  public int visitorCount;
  public int flatCount;
  public int ticketCount;
  public int myTicketCount;
}
