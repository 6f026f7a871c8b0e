// Stand-in for WebRTC's Logging: the stand-in's own errors go to android.util.Log once debug output is on.
package org.webrtc;

import android.util.Log;

public class Logging {
    /**
     * Only LS_ERROR exists here, while WebRTC also has verbose, info, warning and none.
     */
    public enum Severity { LS_ERROR }

    private static volatile Severity debugOutput;

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutput = severity;
    }

    static void e(String tag, String message) {
        if (debugOutput != null) {
            Log.e(tag, message);
        }
    }
}
