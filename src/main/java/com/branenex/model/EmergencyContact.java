/*
 * Serializable emergency contact for a society: name, number, role, extension.
 */
package com.branenex.model;

import java.io.Serializable;

public class EmergencyContact implements Serializable {
	public long id;
	public String name;
	public String contact;
	public String role;
	public long societyId;
	public String extension;
}
