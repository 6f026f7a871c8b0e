/*
 * Stand-in for an obfuscated Heap SDK internal (not in the served heap-android-client 1.1.1): the
 * event store that NetDispatcher reads batches from and deletes them from once they are sent.
 */
package com.heapanalytics.android.internal;

import app.di.modules.BatchHolder;

public interface r_2 {

    /** Reads the next batch of stored events. */
    BatchHolder f() throws HeapException;

    /** Deletes the events of a batch that was sent. */
    void d(BatchHolder batch);
}
