/*
 * Lists None, Assets and Liabilities as the three balance sheet categories.
 */
package com.branenex.model;

public enum BalanceSheetCategory {
	None,

	Assets,

	Liabilities
}
