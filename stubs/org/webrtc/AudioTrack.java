// Stand-in for WebRTC's AudioTrack: an audio MediaStreamTrack; no audio is captured or played here.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, MediaType.MEDIA_TYPE_AUDIO);
    }
}
