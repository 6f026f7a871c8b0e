// Stand-in for WebRTC's RTCStatsCollectorCallback: gets the report PeerConnection.getStats asked for.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
