package app.videoroom.message

import janus.PluginData
import janus.VideoSubscribeConfig
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName as JsonField

/**
 * Janus VideoRoom CONFIGURE message (subscriber)
 */
class SubscribeConfigureMessage(
    pluginData: PluginData,
    videoSubscribeConfig: VideoSubscribeConfig,
    audio: Boolean,
    video: Boolean
) : JanusMessage("message", pluginData) {

    /**
     * The same layer values appear under two key pairs, temporal/substream and
     * temporal_layer/spatial_layer.
     */
    class SubscribeConfigureBody(
        @JsonField("request") private val request: String,
        @JsonField("temporal") private val temporal: Int,
        @JsonField("substream") private val substream: Int,

        @JsonField("temporal_layer") private val temporalLayer: Int,
        @JsonField("spatial_layer") private val spatialLayer: Int,

        @JsonField("audio") private val audio: Boolean,

        @JsonField("video") private val video: Boolean
    )

    /**
     * Temporal feeds both temporal keys and substream feeds both substream and spatial_layer, so
     * each pair always matches.
     */
    @JsonField("body")
    private val body = SubscribeConfigureBody(
        "configure",
        videoSubscribeConfig.temporal,
        videoSubscribeConfig.substream,
        videoSubscribeConfig.temporal,
        videoSubscribeConfig.substream,
        audio,
        video
    )

}
