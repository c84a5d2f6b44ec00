/*
 * The throwable is concatenated into the message, so its toString is logged but not its stack
 * trace.
 */
package unnamed;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    /** Logs a warning: the prefix followed by the throwable. */
    public static void warn(String prefix, String tag, Throwable th) {
        Log.w(tag, prefix + th);
    }
}
