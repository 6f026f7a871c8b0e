/*
 * Callbacks that a Janus RTC session reports to its owner: media and mute changes, local and
 * remote tracks added or removed, the remote stream list, incoming messages, connection,
 * disconnection, hangups and errors.
 */
package net.evvotec.anymeeting.janus.janus.rtc;

import java.util.List;

import app.call.model.ConnectionInfo;
import app.janus.model.ConnectionState;
import app.stats.MediaStats;

public interface JanusRtcListener {
    void onMediaStateChanged(long handleId, int mediaType);

    void onMessageReceived(String opaqueId, Object message);

    void onRemoteStreamsChanged(List<ConnectionInfo> remoteStreams);

    void onRemoteTrackAdded(ConnectionInfo connectionInfo);

    void onLocalTrackAdded(ConnectionState connectionState);

    void onConnected();

    void onHangupWithReason(long feedId);

    void onDisconnected();

    void onTrackMuteChanged(ConnectionState connectionState, boolean isMuted);

    void onLocalTrackRemoved(ConnectionState connectionState);

    void onRemoteTrackRemoved(ConnectionInfo connectionInfo);

    /**
     * Errors arrive as a MediaStats value, not as an exception.
     */
    void onError(MediaStats stats);
}
