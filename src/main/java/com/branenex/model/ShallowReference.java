/*
 * Serializable id and name pair; the no-argument constructor leaves id at 0 and name null.
 */
package com.branenex.model;

import java.io.Serializable;

public class ShallowReference implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;
	public String name;
	
	public ShallowReference() {
		
	}
	
	public ShallowReference(long id, String name) {
		this.id = id;
		this.name = name;
	}
}
