/*
 * Holds one chat message: its group, society, optional file with thumbnail, sender, time, text and
 * language. It can reference a parent message and a thread, carry shared contacts and record who
 * deleted it. The copy constructor makes a separate object whose parent chain is duplicated.
 */
package com.branenex.model;

import java.util.Date;
import java.util.List;

public class ChatMessage {
	public long id;
	public long groupId;
	public long parentId;
	public long societyId;
	public long fileId;
	public long thumbnailId;
	public String fileName;
	public String fileType;
	public long fileSize;
	public long addedBy;
	public String addedByName;
	public Date addedDate;
	public String message;
	public String lang;
	public ChatMessage parentMessage;
	public long threadId;
	public List<ChatContact> contact;
	public long deletedBy;
	
	public ChatMessage() {
		
	}
	
	/**
	 * Copies all fields from cm; a null cm throws NullPointerException.
	 */
	public ChatMessage(ChatMessage cm) {
		this.id = cm.id;
		this.groupId = cm.groupId;
		this.parentId = cm.parentId;
		this.societyId = cm.societyId;
		this.fileId = cm.fileId;
		this.thumbnailId = cm.thumbnailId;
		this.fileName = cm.fileName;
		this.fileType = cm.fileType;
		this.fileSize = cm.fileSize;
		this.addedBy = cm.addedBy;
		this.addedByName = cm.addedByName;
		this.addedDate = cm.addedDate;
		this.message = cm.message;
		this.lang = cm.lang;
		// The parent goes through this same constructor, so the whole chain of parents is
		// duplicated; a null parent stays null.
		if(cm.parentMessage != null)
			this.parentMessage = new ChatMessage(cm.parentMessage);
		this.threadId = cm.threadId;
		// The contact list and addedDate are shared with the source, so changing that list or Date
		// shows in both copies.
		this.contact = cm.contact;
		this.deletedBy = cm.deletedBy;
	}
}
