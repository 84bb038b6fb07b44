package com.branenex.model;

/**
 * Version numbers let clients check compatibility with the service.
 */
public class ServiceConfig {

	public int version;
	public int apiVersion;
	/**
	 * Indicates if the payment gateway mappings need to be tested.
	 * 
	 */
	public boolean testPaymentGateway;

}
