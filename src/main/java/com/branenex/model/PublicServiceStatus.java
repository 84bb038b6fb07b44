package com.branenex.model;

/**
 * Text status of each back-end part, reported by a public health check.
 */
public class PublicServiceStatus {

	/**
	 * Database status
	 * 
	 */
	public String database;

	/**
	 * Events system status
	 * 
	 */
	public String events;

	/**
	 * temporary storage status
	 */
	public String storage;

	public PublicServiceStatus() {

	}
}
