/*
 * Four event severities declared from Info up to Critical, so their ordinal values follow this
 * order.
 */
package com.branenex.model;

public enum SystemEventLevel {

	Info, Warning, Error, Critical
	
}
