/*
 * Serializable error payload holding a numeric code, a message and an optional map of string
 * tokens; the LEVEL_ constants are severity values for the "level" token.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ApiError implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String LEVEL_INFO = "info";
	public static final String LEVEL_WARN = "warning";
	public static final String LEVEL_ERROR = "error";
	public int code;
	public String message;
	public Map<String, String> tokens;

	/**
	 * Puts level into a new tokens map under the key "level"; a null level is still stored.
	 */
	public ApiError(int code, String message, String level) {
		super();
		this.code = code;
		this.message = message;
		tokens = new HashMap<String, String>();
		tokens.put("level", level);
	}

	/**
	 * Leaves tokens null, so readers must check it before use.
	 */
	public ApiError(int code, String message) {
		super();
		this.code = code;
		this.message = message;
	}

	public ApiError() {

	}

	public ApiError(int code, String message, Map<String, String> tokens) {
		super();
		this.code = code;
		this.message = message;
		this.tokens = tokens;
	}

}
