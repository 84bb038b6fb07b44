/*
 * Tree of balance sheet sections: asset and liability entries plus child sheets.
 */
package com.branenex.model;

import java.util.ArrayList;
import java.util.List;

public class BalanceSheet {
	public List<BalanceSheetEntry> assetEntries;
	public List<BalanceSheetEntry> liabilityEntries;
	public List<BalanceSheet> children;

	/**
	 * All three lists start empty, so callers can add to them without null checks.
	 */
	public BalanceSheet() {
		this.assetEntries = new ArrayList<BalanceSheetEntry>();
		this.liabilityEntries = new ArrayList<BalanceSheetEntry>();
		this.children = new ArrayList<BalanceSheet>();
	}

}
