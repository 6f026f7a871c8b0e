// Stand-in for WebRTC's MediaStreamTrack: an id, a kind and an enabled flag; no media flows here.
package org.webrtc;

public abstract class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    final String id;
    final MediaType type;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, MediaType type) {
        this.id = id;
        this.type = type;
    }

    public String kind() {
        return type == MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
    }

    /**
     * Only stores the flag and always returns true, whereas WebRTC returns the native track's
     * result.
     */
    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }
}
