// Stand-in for WebRTC's VideoTrack: a video MediaStreamTrack that keeps the sinks its frames go to.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, MediaType.MEDIA_TYPE_VIDEO);
    }

    public void addSink(VideoSink sink) {
        // Nothing here reads the list, so sinks get no frames, unlike the library's track.
        sinks.add(sink);
    }
}
