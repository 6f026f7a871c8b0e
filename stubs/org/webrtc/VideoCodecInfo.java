// Stand-in for WebRTC's VideoCodecInfo: a codec name with its SDP format parameters.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class VideoCodecInfo {
    private static final Map<String, String> NAMES_BY_MIME_TYPE = new HashMap<>();

    static {
        NAMES_BY_MIME_TYPE.put(MediaFormat.MIMETYPE_VIDEO_VP8, "VP8");
        NAMES_BY_MIME_TYPE.put(MediaFormat.MIMETYPE_VIDEO_VP9, "VP9");
        NAMES_BY_MIME_TYPE.put(MediaFormat.MIMETYPE_VIDEO_AVC, "H264");
        NAMES_BY_MIME_TYPE.put(MediaFormat.MIMETYPE_VIDEO_HEVC, "H265");
        NAMES_BY_MIME_TYPE.put(MediaFormat.MIMETYPE_VIDEO_AV1, "AV1");
    }

    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VideoCodecInfo && name.equalsIgnoreCase(((VideoCodecInfo) other).name)
                && params.equals(((VideoCodecInfo) other).params);
    }

    @Override
    public int hashCode() {
        return name.toUpperCase(Locale.ROOT).hashCode() * 31 + params.hashCode();
    }

    static boolean isIn(VideoCodecInfo[] codecs, String name) {
        for (VideoCodecInfo codec : codecs) {
            if (codec.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    // The codecs built into the engine, which need no platform codec.
    static VideoCodecInfo[] software() {
        return new VideoCodecInfo[] {new VideoCodecInfo("VP8", new HashMap<>()), new VideoCodecInfo("VP9", new HashMap<>())};
    }

    // The video codecs of the device's MediaCodec list: encoders or decoders, hardware-accelerated or not.
    static VideoCodecInfo[] platform(boolean encoders, boolean hardware) {
        Map<String, VideoCodecInfo> found = new LinkedHashMap<>();
        for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (codec.isEncoder() != encoders || codec.isHardwareAccelerated() != hardware) {
                continue;
            }
            for (String type : codec.getSupportedTypes()) {
                String name = NAMES_BY_MIME_TYPE.get(type);
                if (name != null) {
                    // Params stay empty, while WebRTC's hardware factories give H264 entries
                    // profile-level-id and packetization-mode parameters.
                    found.putIfAbsent(name, new VideoCodecInfo(name, new HashMap<>()));
                }
            }
        }
        return found.values().toArray(new VideoCodecInfo[0]);
    }
}
