package app.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Created on the first formatRelativeDate call with the locale current at that moment; later
     * locale changes are not picked up.
     */
    private static SimpleDateFormat timeFormat = null;

    private static SimpleDateFormat dateFormat = null;

    private static SimpleDateFormat dayFormat = null;

    /**
     * Long.MAX_VALUE milliseconds, later than any real date.
     */
    public static Date maxDate = new Date(Long.MAX_VALUE);

    public static String formatRelativeDate(Date date) {

        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
            dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        }

        // Checked in order: today, yesterday, two days ago, then anything else.
        if (isToday(date)) {
            return timeFormat.format(date);
        } else if (isYesterday(date)) {
            return "Yesterday";
        } else if (isTwoDaysAgo(date)) {
            // Only a date exactly two calendar days back shows the weekday name. Anything older
            // shows "MMMM dd, yyyy".
            return dayFormat.format(date);
        } else {
            return dateFormat.format(date);
        }
    }

    public static Date now() {

        return Calendar.getInstance().getTime();
    }

    /**
     * Adds the given number of days to the current time; the date argument is not used.
     */
    public static Date addDays(Date date, int days) {

        // Calendar rolls across month and year boundaries. One day back from January 1 gives
        // December 31 of the previous year.
        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.DAY_OF_YEAR, days);
        return instance.getTime();
    }

    /**
     * <p>Checks if two calendars represent the same day ignoring time.</p>
     *
     * @param cal1  the first calendar, not altered, not null
     * @param cal2  the second calendar, not altered, not null
     * @return true if they represent the same day
     * @throws IllegalArgumentException if either calendar is <code>null</code>
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // ERA is compared as well, so a BC year never matches the same-numbered AD year.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * <p>Checks if two dates are on the same day ignoring time.</p>
     *
     * @param date1  the first date, not altered, not null
     * @param date2  the second date, not altered, not null
     * @return true if they represent the same day
     * @throws IllegalArgumentException if either date is <code>null</code>
     */
    public static boolean isSameDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }


    public static boolean isYesterday(Date date) {

        // Compares calendar days in the default time zone, not 24-hour spans.
        return isSameDate(date, addDays(now(), -1));
    }

    public static boolean isTwoDaysAgo(Date date) {
        return isSameDate(date, addDays(now(), -2));
    }

    public static boolean isToday(Date date) {

        return isSameDate(date, Calendar.getInstance().getTime());
    }

}
