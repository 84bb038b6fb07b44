package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable stored-file record with id and suffix, type, name, path, adder and time;
 * serialVersionUID is fixed at 1.
 */
public class FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;
	public long idSuffix;
	public String contentType;
	public String fileName;
	public String storagePath;
	public Date addedDate;
	public long addedBy;
}
