package com.ralvatra.sensortesttool.logging;

import android.util.Log;

import java.util.Locale;

/**
 * Writes to the Android log under one tag.
 */
public class Logger {
    private final String mTag;

    public Logger(String tag) {
        mTag = tag;
    }

    /**
     * String.format in a fixed locale, so numbers read the same on every device.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    public void v(String msg) {
        Log.v(mTag, msg);
    }

    public void i(String msg) {
        Log.i(mTag, msg);
    }

    public void w(String msg) {
        Log.w(mTag, msg);
    }

    public void e(String msg) {
        Log.e(mTag, msg);
    }

    public void e(String msg, Throwable tr) {
        Log.e(mTag, msg, tr);
    }
}
