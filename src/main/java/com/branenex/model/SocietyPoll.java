/*
 * Mutable, serializable record of one society poll: its settings, author and edit stamps, its
 * option list and the viewing user's own response. All fields are public with no logic, so callers
 * fill and read them directly.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class SocietyPoll implements Serializable {

	public static final int SHOW_RESULT_ALWAYS = 0, SHOW_RESULT_ON_CLOSE = 1, SHOW_RESULT_NEVER = 2;
	public static final int CONTRIBUTOR_ALL = 0, CONTRIBUTOR_RESIDENTS = 1,
		CONTRIBUTOR_OWNERS = 2, CONTRIBUTOR_MANAGERS = 3, CONTRIBUTOR_ADMINS = 4;

	public long id, societyId;
	public Date createdOn, endTime, modifiedOn;
	public long createdBy, modifiedBy;
	public String createdByName;
	public String title, description, voteButton;
	public int multiSelect, contributors, showResult;
	public boolean singleMember, allowMessage, draft, closed, allowVoteChange, hasImage;
	public boolean mgmtPoll, resultMgmt, showPercent, showCount, showChoice;
	
	/**
	 * This list has no initializer, so it stays null until assigned.
	 */
	public List<PollOption> options;
	
	/**
	 * This is null unless a caller sets it.
	 */
	public PollResponse userResponse;
	
}
