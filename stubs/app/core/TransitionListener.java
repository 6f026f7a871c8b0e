/*
 * Stand-in for the Heap SDK's internal transition bus listener (relocated to app.core in the first
 * commit, not in the served heap-android-client 1.1.1): receives each message posted on the bus.
 */
package app.core;

public interface TransitionListener {

    void onMessage(TransitionMessage message);
}
