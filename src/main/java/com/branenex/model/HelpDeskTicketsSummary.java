/*
 * Dashboard figures for help-desk tickets: open-ticket counts, raised and closed counts for a
 * previous and current period, hot tickets and per-interval trends.
 */
package com.branenex.model;

import java.util.List;

public class HelpDeskTicketsSummary {
  public int pendingHelpDeskTicketsCount;

  public int ticketsRaisedPrevious, ticketsRaisedCurrent;
  public int ticketsClosedPrevious, ticketsClosedCurrent;
  public List<HelpDeskTicket> hotTickets;
  public List<StatInterval> ticketsRaisedTrend;
  public List<StatInterval> ticketsClosedTrend;
  public int unassignedOpenTicketsCount, vendorAssignedOpenTicketsCount;
}
