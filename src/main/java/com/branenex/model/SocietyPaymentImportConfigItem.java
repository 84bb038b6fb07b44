package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class SocietyPaymentImportConfigItem implements Serializable {
	/**
	 * The type field holds one of these two values.
	 */
	public static final int ITEM_TYPE_FIXED = 0;
	public static final int ITEM_TYPE_METERED = 1;
	public long id;
	public long configId;
	public String name;
	public int type;
	public long groupId;
	public BigDecimal amount;
	public long ledgerId;
	public LatePaymentRule latePaymentRule;
	public BigDecimal latePaymentCharges;
	
	public boolean useHighestRange;
	
	/**
	 * Specifies whether GST should be applied to this item or not
	 */
	public boolean applyGST;
	
	/**
	 * Specifies the GST percentage
	 */
	public BigDecimal sgstCharges;
	public BigDecimal cgstCharges;
	
	/**
	 * For metered items - the list of conditions
	 */
	public List<MeteredItemCondition> conditions;
}
