/*
 * One named template token with its value kept as a string and a type code.
 */
package com.branenex.model;

import java.io.Serializable;

public class SmsTemplateToken implements Serializable {
	/**
	 * Type codes run 0 to 7, one per kind listed here; a new int field defaults to TYPE_STRING.
	 */
	public static final int TYPE_STRING = 0;
    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_DATE_LONG = 3;
    public static final int TYPE_TIME = 4;
    public static final int TYPE_DATETIME = 5;
    public static final int TYPE_BLOCK = 6;
    public static final int TYPE_FLAT = 7;
    
    public String name;
    public String value;
    
    public int type;
}
