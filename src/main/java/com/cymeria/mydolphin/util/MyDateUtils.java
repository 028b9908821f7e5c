package com.cymeria.mydolphin.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyDateUtils {

    /**
     * The pattern of the LastFirmWareUpdated text stored in Parse, e.g. "15/03/2024".
     */
    private static final String PARSE_DATE_PATTERN = "dd/MM/yyyy";

    /**
     * Null for a null or unparsable text.
     */
    public static Date getDateForCalendar(String date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(PARSE_DATE_PATTERN, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The time from now until later, e.g. "2d 5h 30m"; days are left out when there are none.
     */
    public static String getTimeDiff(Calendar later, Calendar now) {
        long minutes = Math.max(0, (later.getTimeInMillis() - now.getTimeInMillis()) / 60000);
        long days = minutes / (24 * 60);
        long hours = (minutes / 60) % 24;
        long mins = minutes % 60;
        return (days > 0 ? days + "d " : "") + hours + "h " + mins + "m";
    }
}
