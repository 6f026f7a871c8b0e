/*
 * Stand-in for the Heap SDK's internal transition message (relocated to app.core in the first
 * commit, not in the served heap-android-client 1.1.1): one message on Heap's transition bus, a
 * type and an optional payload (the activity, or the activity's name).
 */
package app.core;

public final class TransitionMessage {

    /**
     * The kinds of message. The copied Heap code switches on their ordinals, so the order is the
     * one those switches read: 0 created, 1 started, 4 stopped, 5 destroyed, 6 a configuration
     * change begins, 7 tracking starts while an activity is shown, 15 and 16 turn persisting on and
     * off.
     */
    public enum MessageType {
        ACTIVITY_CREATED,
        ACTIVITY_STARTED,
        ACTIVITY_RESUMED,
        ACTIVITY_PAUSED,
        ACTIVITY_STOPPED,
        ACTIVITY_DESTROYED,
        CONFIGURATION_CHANGE_STARTED,
        TRACKING_STARTED,
        APP_FOREGROUNDED,
        APP_BACKGROUNDED,
        ACTIVITY_TRANSITION_STARTED,
        ACTIVITY_TRANSITION_COMPLETED,
        CONFIGURATION_CHANGE_COMPLETED,
        FRAGMENT_TRANSITION_STARTED,
        FRAGMENT_TRANSITION_COMPLETED,
        PERSIST_ENABLED,
        PERSIST_DISABLED
    }

    private final MessageType type;
    private Object payload;

    private TransitionMessage(MessageType type) {
        this.type = type;
    }

    public static TransitionMessage of(MessageType type) {
        return new TransitionMessage(type);
    }

    public MessageType getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
