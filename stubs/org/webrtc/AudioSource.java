// Stand-in for WebRTC's AudioSource: what an audio track is made from; no microphone is opened here.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
