/*
 * Checks the April-to-March period rule in FilePicker.getPeriodMonth, and the JSON form Gson gives
 * a Date once DateConverter is registered for it.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.branenex.base.DateConverter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateRulesTest {

    private static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month, day).getTime();
    }

    @Test
    public void financialYearStartsInApril() {
        // getPeriodMonth returns the year in which the April period began. January to March belong
        // to the previous year's period, so March 2024 gives 2023.
        assertEquals(2023, FilePicker.getPeriodMonth(date(2024, Calendar.MARCH, 31)));
        assertEquals(2024, FilePicker.getPeriodMonth(date(2024, Calendar.APRIL, 1)));
        assertEquals(2023, FilePicker.getPeriodMonth(date(2024, Calendar.JANUARY, 1)));
        assertEquals(2024, FilePicker.getPeriodMonth(date(2024, Calendar.DECEMBER, 31)));
    }

    @Test
    public void datesTravelAsEpochMilliseconds() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateConverter()).create();

        // A Date is written as its epoch milliseconds as a bare JSON number and read back the same
        // way. Serializing null yields null rather than a JSON value.
        assertEquals("86400000", gson.toJson(new Date(86400000L), Date.class));
        assertEquals(new Date(1700000000000L), gson.fromJson("1700000000000", Date.class));
        assertNull(new DateConverter().serialize(null, Date.class, null));
    }
}
