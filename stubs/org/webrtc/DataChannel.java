// Stand-in for WebRTC's DataChannel: opens when its peer connection connects; no peer is reached, so what is sent is printed.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    /**
     * Only state changes are reported, and nothing is ever received. WebRTC's observer also gets
     * onMessage and onBufferedAmountChange.
     */
    public interface Observer {
        void onStateChange();
    }

    /**
     * There is no CLOSING state, unlike WebRTC's enum.
     */
    public enum State { CONNECTING, OPEN, CLOSED }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        System.out.println("[webrtc stand-in] data channel " + label + " sent: "
                + (buffer.binary ? bytes.length + " bytes" : new String(bytes, java.nio.charset.StandardCharsets.UTF_8)));
        return true;
    }

    void setState(State state) {
        this.state = state;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }
}
