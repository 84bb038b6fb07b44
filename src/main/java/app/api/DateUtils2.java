/*
 * Every method copies the Date into a fresh Calendar from Calendar.getInstance, changes fields
 * there and returns a new Date, so input dates are never altered and results follow the device's
 * default time zone and locale. The add methods share add, range starts and ends share startOfDay
 * and endOfDay, quarters are derived from monthOfYear, and the fiscal-year methods build on
 * fiscalYearStart.
 */
package app.api;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date arithmetic and labels on the device calendar. Months are numbered as Calendar.MONTH
 * (January is 0), quarters are calendar quarters numbered 0 to 3, and the fiscal year runs from
 * 1 April to 31 March.
 */
public class DateUtils2 {

    /**
     * Indexed by quarterOfYear, so its order must stay Q1 to Q4 for quarters 0 to 3.
     */
    public static final String[] QUARTER_NAMES = {"Q1", "Q2", "Q3", "Q4"};

    /**
     * Locale.US keeps the month abbreviations in English whatever the device language; the first
     * gives a two-digit day, a three-letter month and a four-digit year, the second drops the day.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    public static final DateFormat monthYearFormat = new SimpleDateFormat("MMM yyyy", Locale.US);

    private static Calendar calendarOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static void endOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Calendar.add carries overflow into larger fields, so adding 90 minutes at 23:00 gives 00:30
     * of the next day.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = calendarOf(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addMinutes(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addHours(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date subtractDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    /**
     * One month later; a day missing in the next month becomes its last day (31 January gives
     * 28 or 29 February).
     */
    public static Date addMonth(Date date) {
        return add(date, Calendar.MONTH, 1);
    }

    public static Date subtractMonths(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    public static int dayOfMonth(Date date) {
        return calendarOf(date).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Calendar.MONTH of the date, 0 for January to 11 for December.
     */
    public static int monthOfYear(Date date) {
        return calendarOf(date).get(Calendar.MONTH);
    }

    public static int yearOf(Date date) {
        return calendarOf(date).get(Calendar.YEAR);
    }

    public static int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Two nulls count as different days. Comparing YEAR as well as DAY_OF_YEAR keeps dates a year
     * apart, which can share a DAY_OF_YEAR, from matching.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return false;
        Calendar calendar1 = calendarOf(date1);
        Calendar calendar2 = calendarOf(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * First day of the date's month, at midnight.
     */
    public static Date startOfMonth(Date date) {
        Calendar calendar = calendarOf(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        startOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * Last day of the date's month, at its last millisecond.
     */
    public static Date endOfMonth(Date date) {
        Calendar calendar = calendarOf(date);
        // getActualMaximum follows the date's own month and year, giving 30 for April and 29 for
        // February in a leap year.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        endOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * Calendar quarter of the date, 0 (January to March) to 3 (October to December).
     */
    public static int quarterOfYear(Date date) {
        // May is month 4, so 4 / 3 gives quarter 1, which quarterName shows as "Q2", and 4 % 3
        // gives position 1 within that quarter.
        return monthOfYear(date) / 3;
    }

    /**
     * Position of the date's month inside its quarter: 0 for the first month, 1 and 2 for the
     * second and third.
     */
    public static int monthInQuarter(Date date) {
        return monthOfYear(date) % 3;
    }

    /**
     * First day of the date's calendar quarter, at midnight.
     */
    public static Date startOfQuarter(Date date) {
        Calendar calendar = calendarOf(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Quarter 2 (July to September) gives month 6, so any date in August maps to 1 July at
        // midnight.
        calendar.set(Calendar.MONTH, quarterOfYear(date) * 3);
        startOfDay(calendar);
        return calendar.getTime();
    }

    public static String quarterName(Date date) {
        return QUARTER_NAMES[quarterOfYear(date)];
    }

    /**
     * 1 April of the given year, at midnight: the start of the fiscal year that year opens.
     */
    public static Date fiscalYearStart(int year) {
        Calendar calendar = Calendar.getInstance();
        // clear() resets every field first, so the result carries no time of day from the current
        // moment.
        calendar.clear();
        calendar.set(year, Calendar.APRIL, 1);
        return calendar.getTime();
    }

    /**
     * Start of the fiscal year holding the date: dates from January to March belong to the year
     * that began the April before.
     */
    public static Date fiscalYearStartOf(Date date) {
        int year = yearOf(date);
        // April is month 3; a date in February of year Y has month 1 and so belongs to the fiscal
        // year starting 1 April of Y-1, while a date in April of Y starts from Y.
        return fiscalYearStart(monthOfYear(date) >= Calendar.APRIL ? year : year - 1);
    }

    /**
     * 31 March closing the fiscal year that holds the date, at its last millisecond.
     */
    public static Date endOfFiscalYear(Date date) {
        Calendar calendar = calendarOf(fiscalYearStartOf(date));
        // One year after the start is 1 April, and one day back from there is 31 March, so leap
        // years need no special case.
        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        endOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * Keeps the Calendar fields up to the given one and sets the finer time-of-day fields to their
     * least value, so adjustStart(date, Calendar.DAY_OF_WEEK_IN_MONTH) is the start of that day.
     */
    public static Date adjustStart(Date date, int field) {
        return adjust(date, field, false);
    }

    /**
     * Keeps the Calendar fields up to the given one and sets the finer time-of-day fields to their
     * greatest value, so adjustEnd(date, Calendar.DAY_OF_WEEK_IN_MONTH) is the last millisecond of
     * that day.
     */
    public static Date adjustEnd(Date date, int field) {
        return adjust(date, field, true);
    }

    private static Date adjust(Date date, int field, boolean toEnd) {
        Calendar calendar = calendarOf(date);
        for (int timeField : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
            // Relies on HOUR_OF_DAY (11), MINUTE (12), SECOND (13) and MILLISECOND (14) being
            // larger than the date fields; with field Calendar.MINUTE only the second and
            // millisecond change, and the hour and minute are kept.
            if (timeField > field)
                calendar.set(timeField, toEnd ? calendar.getActualMaximum(timeField) : calendar.getActualMinimum(timeField));
        }
        return calendar.getTime();
    }
}
