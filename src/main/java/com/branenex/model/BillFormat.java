/*
 * Holds display labels, titles and switches for invoices and receipts, plus two lists of
 * BillFormatGroup, metered and other. The copy constructor copies every scalar and string field
 * from a source format and rebuilds both group lists from new BillFormatGroup copies, so the
 * copy's lists can be changed without touching the source. A field added to the class must also be
 * added there, or copies will leave it at its default.
 */
package com.branenex.model;

import java.util.ArrayList;
import java.util.List;

public class BillFormat {

    public long id;
    public String name;
    public String invoiceTitle;
    public String receiptTitle;
    public String toTitle;
    public String[] unitTitle;
    public String unitAreaName;
    public String invoiceDateName;
    public String dueDateName;
    public String receiptDateName;
    public String paidOnName;
    public String paidByName;
    public String periodTitle;
    public String invoiceNoName;
    public String receiptNoName;
    public boolean enableSummary;
    public String oldDuesSummaryName;
    public String duesSummaryName;
    public String receiptSummaryName;
    public String totalName;
    public boolean enableWords;
    public List<BillFormatGroup> meteredGroups;
    public List<BillFormatGroup> otherGroups;
    public String headingColor;
    public boolean hasHeadingColor;
    public boolean hasInvoiceDateVariable;
    
    /**
     * Leaves both group lists null, unlike the copy constructor, which always creates them.
     */
    public BillFormat() {
        
    }
    /**
     * source and both of its group lists must be non-null; a null list throws NullPointerException
     * in the loops below.
     */
    public BillFormat(BillFormat source) {
        this.id = source.id;
        this.name = source.name;
        this.invoiceTitle = source.invoiceTitle;
        this.receiptTitle = source.receiptTitle;
        this.toTitle = source.toTitle;
        // The unitTitle array is shared, not cloned, so changing one of its elements changes both
        // formats.
        this.unitTitle = source.unitTitle;
        this.unitAreaName = source.unitAreaName;
        this.invoiceDateName = source.invoiceDateName;
        this.receiptDateName = source.receiptDateName;
        this.dueDateName = source.dueDateName;
        this.paidOnName = source.paidOnName;
        this.paidByName = source.paidByName;
        this.periodTitle = source.periodTitle;
        this.invoiceNoName = source.invoiceNoName;
        this.receiptNoName = source.receiptNoName;
        this.enableSummary = source.enableSummary;
        this.oldDuesSummaryName = source.oldDuesSummaryName;
        this.duesSummaryName = source.duesSummaryName;
        this.receiptSummaryName = source.receiptSummaryName;
        this.totalName = source.totalName;
        this.enableWords = source.enableWords;
        this.headingColor = source.headingColor;
        this.hasHeadingColor = source.hasHeadingColor;
        this.hasInvoiceDateVariable = source.hasInvoiceDateVariable;
        
        // New lists keep the source order: with source groups [A, B], meteredGroups becomes [copy
        // of A, copy of B], each built by the BillFormatGroup copy constructor.
        this.meteredGroups = new ArrayList<BillFormatGroup>();
        this.otherGroups = new ArrayList<BillFormatGroup>();
        
        for (BillFormatGroup group: source.meteredGroups) {
            this.meteredGroups.add(new BillFormatGroup(group));
        }
        
        for (BillFormatGroup group: source.otherGroups) {
            this.otherGroups.add(new BillFormatGroup(group));
        }
    }
}
