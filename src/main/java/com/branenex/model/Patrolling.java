/*
 * Serializable record of one patrol run that carries a configId, who started it, its planned and
 * actual start and end times, and one PatrollingState per visited point in points. startedByPhoto
 * is a numeric id, not image data. hasIssue, reminder and completed describe the run as a whole.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Patrolling implements Serializable {

	public long id;
	public String name;
	public long addedBy;
	public Date addedOn;
	public long configId;
	public long startedBy;
	public String startedByName;
	public long startedByPhoto;
	public Date startedOn;
	public Date completedOn;
	public long societyId;
	public Date planStartTime;
	public Date planEndTime;
	public boolean hasIssue;
	public boolean reminder;
	public boolean completed;
	public List<PatrollingState> points;

}
