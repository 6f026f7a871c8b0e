/*
 * Stand-in for the Heap SDK's internal transition bus poster (relocated to app.core in the first
 * commit, not in the served heap-android-client 1.1.1): what a lifecycle tracker dispatches goes to
 * every listener registered on the TransitionBus.
 */
package app.core;

public interface LifecycleListener {

    default void dispatch(TransitionMessage message) {
        TransitionBus.post(message);
    }
}
