/*
 * Writes debug-level messages to the platform log under one fixed tag.
 */
package util;

import android.util.Log;

public final class DebugLog {

    private DebugLog() {
    }

    public static void logDebug(String msg) {
        Log.d("Rhythm", msg);
    }
}
