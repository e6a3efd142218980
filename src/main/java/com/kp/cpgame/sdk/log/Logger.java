/*
 * Gates logging by one static level that is set through setLevel.
 */
package com.kp.cpgame.sdk.log;

import android.util.Log;

/**
 * Writes through android.util.Log; info only at the debug level, errors always.
 */
public class Logger {
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_ERROR = 2;

    /**
     * Shared by every caller in the process; any level at or below LEVEL_DEBUG (1) enables info,
     * so 0 enables it too.
     */
    private static int sLevel = LEVEL_ERROR;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void info(String tag, String msg) {
        if (sLevel <= LEVEL_DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
