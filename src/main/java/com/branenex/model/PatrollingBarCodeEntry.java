/*
 * A code string bound to a patrol configuration through configId.
 */
package com.branenex.model;

public class PatrollingBarCodeEntry {

	public long id;
	public String code;
	public long configId;

}
