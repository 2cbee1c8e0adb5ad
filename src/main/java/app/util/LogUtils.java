/*
 * Each method sends one message to android.util.Log at a fixed level under the shared tag, and
 * does nothing while AppConfig.loggingEnabled is false, so callers never need to check the flag.
 */
package app.util;

import android.util.Log;

import app.AppConfig;

import org.json.JSONException;

/**
 * Log lines under one tag. Nothing is written until IntroActivity turns
 * AppConfig.loggingEnabled on.
 */
public class LogUtils {
    public static final String TAG = "fmlottery";

    public static void logTrace(String message) {
        if (AppConfig.loggingEnabled) Log.v(TAG, message);
    }

    public static void logDebug(String message) {
        if (AppConfig.loggingEnabled) Log.d(TAG, message);
    }

    public static void logInfo(String message) {
        if (AppConfig.loggingEnabled) Log.i(TAG, message);
    }

    public static void logWarn(String message) {
        if (AppConfig.loggingEnabled) Log.w(TAG, message);
    }

    public static void logException(Exception e) {
        // String.valueOf turns an exception without a message into the text "null", and the
        // exception itself is passed so its stack trace is logged too.
        if (AppConfig.loggingEnabled) Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /**
     * JSON errors go through exactly the same path and level as any other exception.
     */
    public static void logJsonException(JSONException e) {
        logException(e);
    }
}
