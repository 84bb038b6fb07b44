/*
 * Result state of a resource. stateCode defaults to ResourceStatusCodes.Ok and tokens starts as an
 * empty map.
 */
package com.branenex.model;

import java.util.HashMap;
import java.util.Map;

public class ResourceState {

	public int stateCode = ResourceStatusCodes.Ok;

	public Map<String, String> tokens;

	public ResourceState() {
		tokens = new HashMap<>();
	}
}
