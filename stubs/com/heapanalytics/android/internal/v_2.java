/*
 * Stand-in for an obfuscated Heap SDK internal (not in the served heap-android-client 1.1.1): the
 * session tracker that ActivityLifecycleTracker touches on every activity callback.
 */
package com.heapanalytics.android.internal;

public interface v_2 {

    /** Marks activity in the app, so the session stays alive. */
    void h();
}
