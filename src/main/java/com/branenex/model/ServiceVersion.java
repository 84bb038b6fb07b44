/*
 * Three public int fields carry the service, API and web version numbers.
 */
package com.branenex.model;

public class ServiceVersion {
	public int version;
	public int apiVersion;
	public int webVersion;
}
