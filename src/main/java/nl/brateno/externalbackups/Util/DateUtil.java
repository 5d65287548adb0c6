/*
 * Supplies the current time and the date text for zip names; each call makes its own
 * SimpleDateFormat, so threads share no formatter.
 */
package nl.brateno.externalbackups.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers for naming the backup zips.
 */
public class DateUtil {

    public static Date today() {
        return new Date();
    }

    // Down to seconds and without ':' so the text is safe in a file name on every system.
    public static String dateToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(date);
    }
}
