/*
 * Thin wrappers over Android debug logging, with either a caller-given tag or the fixed tag
 * "flat".
 */
package com.sf.flat.support.utils;

import android.util.Log;

public class LogHelper {

    private static final String TAG = "flat";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
