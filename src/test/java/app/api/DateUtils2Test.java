/*
 * Pins the boundary helpers of DateUtils2: fiscal years from April to March, calendar quarters,
 * month starts and ends, month arithmetic, same-day checks, and cutting a time back to a chosen
 * Calendar field. Expected values are built with GregorianCalendar in the default time zone. A
 * start always falls at midnight with zero milliseconds, and an end on 23:59:59.999, the value
 * lastMillis builds.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils2Test {

    private static Date at(int year, int month, int day, int hour, int minute, int second, int millis) {
        GregorianCalendar calendar = new GregorianCalendar(year, month, day, hour, minute, second);
        // The constructor has no millisecond argument, so the millisecond field is set on its own.
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }

    private static Date day(int year, int month, int day) {
        return at(year, month, day, 0, 0, 0, 0);
    }

    private static Date lastMillis(int year, int month, int day) {
        return at(year, month, day, 23, 59, 59, 999);
    }

    @Test
    public void fiscalYearRunsFromAprilToMarch() {
        assertEquals(day(2024, Calendar.APRIL, 1), DateUtils2.fiscalYearStart(2024));
        // At 23:00 on March 31 the date still belongs to the year that began the previous April.
        assertEquals(day(2023, Calendar.APRIL, 1), DateUtils2.fiscalYearStartOf(at(2024, Calendar.MARCH, 31, 23, 0, 0, 0)));
        // The first instant of April 1 already starts a new fiscal year.
        assertEquals(day(2024, Calendar.APRIL, 1), DateUtils2.fiscalYearStartOf(at(2024, Calendar.APRIL, 1, 0, 0, 0, 0)));
        assertEquals(day(2024, Calendar.APRIL, 1), DateUtils2.fiscalYearStartOf(day(2024, Calendar.DECEMBER, 31)));
        // For a January date the fiscal year ends on March 31 of the same calendar year. For an
        // April date it ends on March 31 of the next one.
        assertEquals(lastMillis(2024, Calendar.MARCH, 31), DateUtils2.endOfFiscalYear(day(2024, Calendar.JANUARY, 15)));
        assertEquals(lastMillis(2025, Calendar.MARCH, 31), DateUtils2.endOfFiscalYear(day(2024, Calendar.APRIL, 1)));
    }

    @Test
    public void quartersAreCalendarQuarters() {
        Date august = at(2024, Calendar.AUGUST, 20, 15, 30, 0, 0);
        // quarterOfYear and monthInQuarter count from 0, while quarterName counts from 1. August
        // is quarter index 2, named Q3, and is month 1 of a quarter that starts in July.
        assertEquals(2, DateUtils2.quarterOfYear(august));
        assertEquals(1, DateUtils2.monthInQuarter(august));
        assertEquals("Q3", DateUtils2.quarterName(august));
        assertEquals(day(2024, Calendar.JULY, 1), DateUtils2.startOfQuarter(august));

        assertEquals("Q1", DateUtils2.quarterName(day(2024, Calendar.MARCH, 31)));
        // October opens the last quarter, so its place within the quarter is 0.
        assertEquals(0, DateUtils2.monthInQuarter(day(2024, Calendar.OCTOBER, 1)));
        assertEquals("Q4", DateUtils2.quarterName(day(2024, Calendar.DECEMBER, 31)));
    }

    @Test
    public void monthBoundsFollowTheMonthLength() {
        assertEquals(day(2024, Calendar.FEBRUARY, 1), DateUtils2.startOfMonth(at(2024, Calendar.FEBRUARY, 10, 8, 0, 0, 0)));
        // endOfMonth follows the real month length: February 2024 ends on the 29th and February
        // 2023 on the 28th.
        assertEquals(lastMillis(2024, Calendar.FEBRUARY, 29), DateUtils2.endOfMonth(day(2024, Calendar.FEBRUARY, 10)));
        assertEquals(lastMillis(2023, Calendar.FEBRUARY, 28), DateUtils2.endOfMonth(day(2023, Calendar.FEBRUARY, 10)));
        // addMonth clamps to the last day when the next month is shorter. January 31 becomes
        // February 29 in a leap year and February 28 otherwise.
        assertEquals(day(2024, Calendar.FEBRUARY, 29), DateUtils2.addMonth(day(2024, Calendar.JANUARY, 31)));
        assertEquals(day(2023, Calendar.FEBRUARY, 28), DateUtils2.addMonth(day(2023, Calendar.JANUARY, 31)));
        // Going back two months from February crosses into December of the previous year.
        assertEquals(day(2023, Calendar.DECEMBER, 15), DateUtils2.subtractMonths(day(2024, Calendar.FEBRUARY, 15), 2));

        assertTrue(DateUtils2.isSameDay(day(2024, Calendar.MAY, 5), lastMillis(2024, Calendar.MAY, 5)));
        // The same day and month in another year is not the same day, so the year is compared as
        // well.
        assertFalse(DateUtils2.isSameDay(day(2024, Calendar.MAY, 5), day(2023, Calendar.MAY, 5)));
    }

    @Test
    public void adjustResetsOnlyTheTimeFieldsFinerThanTheGivenOne() {
        Date date = at(2024, Calendar.JUNE, 12, 14, 37, 21, 456);
        // With DAY_OF_WEEK_IN_MONTH every time-of-day field is reset, so the start is midnight and
        // the end is 23:59:59.999 on the same date.
        assertEquals(day(2024, Calendar.JUNE, 12), DateUtils2.adjustStart(date, Calendar.DAY_OF_WEEK_IN_MONTH));
        assertEquals(lastMillis(2024, Calendar.JUNE, 12), DateUtils2.adjustEnd(date, Calendar.DAY_OF_WEEK_IN_MONTH));
        // With HOUR_OF_DAY the hour stays at 14. Only minutes, seconds and milliseconds move to
        // their lowest or highest values.
        assertEquals(at(2024, Calendar.JUNE, 12, 14, 0, 0, 0), DateUtils2.adjustStart(date, Calendar.HOUR_OF_DAY));
        assertEquals(at(2024, Calendar.JUNE, 12, 14, 59, 59, 999), DateUtils2.adjustEnd(date, Calendar.HOUR_OF_DAY));
        assertEquals(at(2024, Calendar.JUNE, 12, 14, 37, 0, 0), DateUtils2.adjustStart(date, Calendar.MINUTE));
    }
}
