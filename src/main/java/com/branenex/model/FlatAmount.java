package com.branenex.model;

import java.math.BigDecimal;

/**
 * Amount tied to one flat, with id and short name.
 */
public class FlatAmount {
	public long flatId;
	public String flatShortName;
	public BigDecimal amount;
}
