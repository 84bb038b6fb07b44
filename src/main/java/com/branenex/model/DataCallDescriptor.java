package com.branenex.model;

/**
 * Pairs a call record with a descriptor string.
 */
public class DataCallDescriptor {
	public DataCall call;
	public String descriptor;
}
