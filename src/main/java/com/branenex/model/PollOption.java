package com.branenex.model;

import java.io.Serializable;

/**
 * Option used in a poll for users to respond
 *
 */
public class PollOption implements Serializable {

	public long id;

	public String optionText;

	public String subText;

	public long pollId;

	public long fileId;

	public int votes;

	/**
	 * Share of total votes for this option; counts live in votes.
	 */
	public float voteShare;

	private static final long serialVersionUID = 1L;
}
