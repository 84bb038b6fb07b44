/*
 * Bundles the data for a dashboard view. It holds metadata, flat, member, accounts, ticket and
 * visitor summaries, per-flat trend lists, facility and schedule summaries, active polls, import
 * configs and permissions. A part left unset is null, so readers must check each part before use.
 */
package com.branenex.model;

import java.util.List;

public class DashboardSummary {
	public SummaryMetaData metaData;
	public FlatSummary flatSummary;
	public List<FlatAccountsSummary> flatAccountsSummary;
	public List<FlatHelpDeskSummary> flatHelpDeskSummary;
	public List<FlatVisitorSummary> flatVisitorSummary;
	public List<FacilitySummary> facilitiesSummary;
	public List<ScheduleSummary> schedulesSummary;
	public AccountsSummaryData accountsSummary;
	public MemberSummary memberSummary;
	public List<SocietyPoll> activeUserPolls;
	public SocietyPermissions permissions;
	public HelpDeskTicketsSummary ticketsSummary;
	public List<ImportConfigSummary> importConfigSummary;
	public VisitorSummary visitorSummary;
}
