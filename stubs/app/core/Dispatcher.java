/*
 * Stand-in for the Heap SDK's internal event upload dispatcher type (relocated to app.core in the
 * first commit, not in the served heap-android-client 1.1.1).
 */
package app.core;

public interface Dispatcher {

    void shutdown();
}
