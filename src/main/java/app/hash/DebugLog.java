package app.hash;

import android.util.Log;

/**
 * Logcat output of the public API: off until GDataCollector.enableLogs() turns it on.
 */
public class DebugLog {
    public static boolean enabled = false;

    public static void log(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
