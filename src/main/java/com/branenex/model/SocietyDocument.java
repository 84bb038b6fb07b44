/*
 * Document or folder entry for a society, with file data, parent link, reference type and id, and
 * read, write and manage flags.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class SocietyDocument implements Serializable {
	public long id;
	public long societyId;
	
	public Date addedOn;
	
	public boolean folder;
	public boolean noDrop;
	
	public String fileName;
	public long fileId;
	public long fileSize;
	
	public String description;
	
	public long parentId;
	
	/**
	 * Holds a SocietyDocumentReferenceType value; 0 is None.
	 */
	public int referenceType;
	
	public long referenceId;
	
	public boolean memberRead;
	public boolean managerRead;
	public boolean managerWrite;
	
	public boolean accountantManage;
	public boolean customFlags;
	
	public long addedBy;
	
	public SocietyDocument() {
		
	}
	
	/**
	 * Copies every field of other one by one, sharing the addedOn Date reference rather than
	 * cloning it; a null other throws NullPointerException, and a new field must be added here or
	 * copies will lose it.
	 */
	public SocietyDocument(SocietyDocument other) {
		this.id = other.id;
		this.description = other.description;
		this.fileId = other.fileId;
		this.fileSize = other.fileSize;
		this.fileName = other.fileName;
		this.addedBy = other.addedBy;
		this.societyId = other.societyId;
		this.addedOn = other.addedOn;
		this.customFlags = other.customFlags;
		this.accountantManage = other.accountantManage;
		this.managerRead = other.managerRead;
		this.managerWrite = other.managerWrite;
		this.memberRead = other.memberRead;
		this.referenceId = other.referenceId;
		this.referenceType = other.referenceType;
		this.parentId = other.parentId;
		this.folder = other.folder;
		this.noDrop = other.noDrop;
	}
}
