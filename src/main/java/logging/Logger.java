/*
 * Writes error messages to the Android log under one fixed tag.
 */
package logging;

import android.util.Log;

public final class Logger {
    private static final String TAG = "day0";

    private Logger() {}

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
