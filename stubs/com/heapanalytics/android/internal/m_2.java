/*
 * Stand-in for an obfuscated Heap SDK internal (not in the served heap-android-client 1.1.1): the
 * tracker that TabChangeTracker reports tab changes to.
 */
package com.heapanalytics.android.internal;

public interface m_2 {
}
