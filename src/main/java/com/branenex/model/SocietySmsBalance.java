/*
 * Holds one remaining SMS balance as a plain int count.
 */
package com.branenex.model;

public class SocietySmsBalance {

	public int balance;
	
}
