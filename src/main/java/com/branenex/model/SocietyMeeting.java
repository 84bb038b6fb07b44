package com.branenex.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SocietyMeeting {
	public long id;
	public long societyId;
	public long noticeId;
	public String subject;
	public String agenda;
	public long agendaId;
	public String minutes;
	public long minutesId;
	public Date meetingOn;
	public Date meetingEnd;
	public long createdBy;
	public Date createdOn;
	public boolean managerInvited;
	public boolean memberInvited;
	public String lang;
	public String momLang;
	public List<Long> attachments;
	
	/**
	 * Leaves attachments null.
	 */
	public SocietyMeeting() {
		
	}
	
	/**
	 * Copy constructor. The attachments list is copied into a new list, so edits to the copy do
	 * not affect the source; a null attachments list stays null.
	 */
	public SocietyMeeting(SocietyMeeting meeting) {
		this.id = meeting.id;
		this.societyId = meeting.societyId;
		this.noticeId = meeting.noticeId;
		this.subject = meeting.subject;
		this.agenda = meeting.agenda;
		this.agendaId = meeting.agendaId;
		this.minutes = meeting.minutes;
		this.minutesId = meeting.minutesId;
		this.createdBy = meeting.createdBy;
		this.createdOn = meeting.createdOn;
		this.meetingOn = meeting.meetingOn;
		this.meetingEnd = meeting.meetingEnd;
		this.managerInvited = meeting.managerInvited;
		this.memberInvited = meeting.memberInvited;
		this.lang = meeting.lang;
		this.momLang = meeting.momLang;
		this.attachments = meeting.attachments == null ? null : new ArrayList<Long>(meeting.attachments);
	}
}
