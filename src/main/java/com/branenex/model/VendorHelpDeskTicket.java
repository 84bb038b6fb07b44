/*
 * Bundles a help desk ticket with its member user and the flat, society, address and state text.
 */
package com.branenex.model;

public class VendorHelpDeskTicket {
	public HelpDeskTicket ticket;
	public User member;
	public String flat;
	public String society;
	public String address;
	public String state;
}
