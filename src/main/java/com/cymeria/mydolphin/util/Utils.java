package com.cymeria.mydolphin.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * The shape Robot.getMUSerial builds: a digit or capital letter, four digits (month, year), a
     * digit or capital letter (week) and two capital letters (client), e.g. "312175AB".
     */
    private static final String SERIAL_PATTERN = "[0-9A-Z][0-9]{4}[0-9A-Z][A-Z]{2}";

    public static boolean isValidRobot(String serial) {
        return serial != null && serial.matches(SERIAL_PATTERN);
    }

    /**
     * A new robot advertises its own serial as its name.
     */
    public static boolean isNewRobot(String model) {
        return isValidRobot(model);
    }

    /**
     * The text with start (inclusive) to end (exclusive) in bold; the text as is when the range
     * does not lie within it.
     */
    public static CharSequence boldText(String text, int start, int end) {
        SpannableString spannable = new SpannableString(text);
        if (start >= 0 && start <= end && end <= text.length()) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * The next-operation date, e.g. "Tuesday 21/05/2024 08:30".
     */
    public static String setProperDate(long millis) {
        return new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    public static String getSavedMU(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(Constants.MU_SAVED_SERIAL, null);
    }

    public static void saveMU(String serial, Context context) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(Constants.MU_SAVED_SERIAL, serial).apply();
    }
}
