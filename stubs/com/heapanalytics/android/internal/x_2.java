/*
 * Stand-in for an obfuscated Heap SDK internal (not in the served heap-android-client 1.1.1): the
 * listener of fragment transitions that TransitionDispatcher posts to the main thread.
 */
package com.heapanalytics.android.internal;

import app.di.modules.FragmentInfoKey;

public interface x_2 {

    /** The fragment started. */
    void f(FragmentInfoKey key);

    /** The fragment's view is attached to its window. */
    void g(FragmentInfoKey key);

    /** The fragment stopped. */
    void h(FragmentInfoKey key);

    /** The fragment resumed. */
    void i(FragmentInfoKey key);
}
