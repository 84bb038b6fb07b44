/*
 * One user's vote on a poll for a flat, with an optional message. optionIds starts as an empty
 * list so the chosen options can be added without a null check.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PollResponse implements Serializable {

	public long id;
	public long pollId;
	public long userId;
	public long flatId;
	public String message;
	public Date votedOn;
	public List<Long> optionIds;

	public PollResponse() {
		optionIds = new ArrayList<Long>();
	}
}
