/*
 * Serializable discount rule for a society. It holds a kind and value, a target given by id, code,
 * tag and name, and a span in months and days. It also holds a base amount, a calculation type, a
 * mode, a disabled flag, and a flat status with a flag to enable it.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class Discount implements Serializable {
	/**
	 * Code sets overlap in value: TYPE_FIXED and CALCULATION_FIXED are both 1, and MODE_ADVANCE
	 * and FREQUENCY_NONE are both 0. A number means nothing without knowing its field.
	 */
	public static final int TYPE_PERCENTAGE = 0;
	public static final int TYPE_FIXED = 1;
	public static final int CALCULATION_FIXED = 1;
	public static final int CALCULATION_AREA = 2;
	public static final int MODE_ADVANCE = 0;
	public static final int MODE_BEFORE_DUE = 1;
	public static final int FREQUENCY_NONE = 0;
	public static final int FREQUENCY_MONTH = 1;
	
	public long id;
	public long societyId;
	public String name;
	public int discType;
	public long tagId;
	public String targetName;
	public BigDecimal discount;
	public Date addedOn;
	public long addedBy;
	public boolean disabled;
	public int months;
	public int days;
	public long targetId;
	public short targetCode;
	public BigDecimal amount;
	public int calculationType;
	public int mode;
	public boolean enableFlatStatus;
	public ApartmentAllocationStatus flatStatus;
}
