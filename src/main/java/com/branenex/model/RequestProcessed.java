/*
 * Identifies a handled request by its id and reuses NotificationType to say which kind it was.
 */
package com.branenex.model;

public class RequestProcessed {

	public long requestId;
	public NotificationType requestType;
}
