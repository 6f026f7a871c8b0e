/*
 * Stand-in for an obfuscated Heap SDK internal (not in the served heap-android-client 1.1.1): the
 * sender that uploads an event batch and reports the answer to the request's listener.
 */
package com.heapanalytics.android.internal;

import app.core.BatchRequest;

public interface l0_2 {

    void a(BatchRequest<?> request);
}
