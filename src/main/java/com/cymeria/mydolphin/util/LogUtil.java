/*
 * Sends every message to Android's log under the single tag held in TAG, with one method for each
 * level: debug, info, warning and error.
 */
package com.cymeria.mydolphin.util;

import android.util.Log;

/**
 * Logs the app's messages under one tag.
 */
public class LogUtil {

    private static final String TAG = "MyDolphin";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
