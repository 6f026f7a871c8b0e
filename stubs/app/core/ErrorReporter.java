/*
 * Stand-in for the Heap SDK's internal error reporter (relocated to app.core in the first commit,
 * not served): an internal error is logged and switches the tracking off for the rest of the
 * process, so a failing tracker never breaks the app again.
 */
package app.core;

import android.util.Log;

public final class ErrorReporter {

    private static volatile boolean disabled = false;

    private ErrorReporter() {
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public static void report(Throwable throwable) {
        Log.w("HeapErrorReporter", "Tracking switched off after an internal error", throwable);
        disabled = true;
    }
}
