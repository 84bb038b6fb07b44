/*
 * Serializable set of three counts for a society: buildings, apartments and members.
 */
package com.branenex.model;

import java.io.Serializable;

public class SocietyStats implements Serializable {

	public int buildings, apartments, members;
	
}
