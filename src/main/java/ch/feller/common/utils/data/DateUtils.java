/*
 * Holds a one-slot stopwatch for timing code in the log. Also converts Date values to and from RFC
 * 1123 text with English day and month names.
 */
package ch.feller.common.utils.data;

import android.util.Log;

import ch.feller.common.CommonApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * t1 and t2 share this start time and label, so only one measurement runs at a time; a second
     * t1 overwrites the first.
     */
    private static long startNanoTime;
    private static String userText;

    private static final String RFC1123_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    public static void t1(String userText) {
        DateUtils.userText = userText;
        startNanoTime = System.nanoTime();
    }

    public static void t2(String userText) {
        // Logs only when the label equals the one given to the latest t1; a mismatch is silently
        // skipped.
        if (userText.equals(DateUtils.userText)) {
            // Converts nanoseconds to milliseconds: 2500000 ns gives 2.5 ms.
            float elapsedTime = (System.nanoTime() - startNanoTime) / 1000000f;
            Log.i(CommonApplication.LOG_TAG, "Measurement " + userText + " took " + elapsedTime + "ms");
        }
    }

    /**
     * Generate a rfc1123 compilant date string.
     * @return String
     */
    public static String dateToRfc1123(Date date, TimeZone tz) {
        // Locale.US keeps day and month abbreviations in English whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat(RFC1123_DATE_PATTERN, Locale.US);
        dateFormat.setTimeZone(tz);
        return dateFormat.format(date);
    }

    /**
     * Convert from rfc1123 date string to java Date.
     * @param rfc1123
     * @return Date
     * @throws ParseException
     */
    public static Date rfc1123ToDate(String rfc1123) throws ParseException {
        // No time zone is set here; the zone is taken from the zone text in the parsed string.
        SimpleDateFormat dateFormat = new SimpleDateFormat(RFC1123_DATE_PATTERN, Locale.US);
        return dateFormat.parse(rfc1123);
    }
}
