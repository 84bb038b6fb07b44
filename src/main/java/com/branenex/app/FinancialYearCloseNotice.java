/*
 * Builds the notice asking that a financial year be closed; the constructor fills in its code,
 * icon, ordering timestamp and texts.
 */
package com.branenex.app;

import java.util.Date;

class FinancialYearCloseNotice extends RequestState {
    int startYear;

    FinancialYearCloseNotice(int year) {
        code = 13;
        count = R.drawable.calender;
        timestamp = (new Date()).getTime() - year;
        startYear = year;

        // The range always spans the start year and the year after it.
        final String yearRange = year + "-" + (year + 1);
        message = "Close FY: " + yearRange;
        label =  "Financial year " + yearRange + " need to be closed for proper initialization of subsequent Financial Year. Please verify all the financial reports are correct and close " + yearRange;
    }
}
