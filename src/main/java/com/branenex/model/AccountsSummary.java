/*
 * Groups an AccountsSummaryData and its SummaryMetaData with a previous year number and two closed
 * flags.
 */
package com.branenex.model;

public class AccountsSummary {
    public int prevFy;
    public boolean currentFyClosed;
    public boolean prevFyClosed;
    public AccountsSummaryData accountsSummary;
    public SummaryMetaData metaData;
}
