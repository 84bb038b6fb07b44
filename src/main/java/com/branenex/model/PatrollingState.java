/*
 * Serializable visit record for one point in a patrol run: the run and point ids, the visit time,
 * the device position with its accuracy and distance, a note, a locationIssue flag, and photos
 * held both as ids and as FileInfo objects.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PatrollingState implements Serializable {

	public long id;
	public long patrollingId;
	public long pointId;
	public int itemOrder;
	public String code;
	public String name;
	public String note;
	public List<Long> photos;
	public List<FileInfo> photoFiles;
	public boolean locationIssue;
	public Date visitedOn;
	public double latitude;
	public double longitude;
	public float accuracy;
	public int distance;
}
