/*
 * Stand-in for the Heap SDK's internal transition message bus (not in the served
 * heap-android-client 1.1.1): delivers each posted message to the registered listeners, in the
 * order they registered, on the posting thread. A listener may post while it is being called.
 */
package app.core;

import java.util.concurrent.CopyOnWriteArrayList;

public final class TransitionBus {

    private static final CopyOnWriteArrayList<TransitionListener> listeners = new CopyOnWriteArrayList<>();

    private TransitionBus() {
    }

    public static void register(TransitionListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void unregister(TransitionListener listener) {
        listeners.remove(listener);
    }

    public static void post(TransitionMessage message) {
        for (TransitionListener listener : listeners) {
            listener.onMessage(message);
        }
    }
}
