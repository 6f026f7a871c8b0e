/*
 * Builds a subscriber configure request from a VideoSubscribeConfig plus audio and video flags.
 * Each of the config's temporal and substream values is written twice, under two key names, so one
 * message fills both key pairs. Gson serializes the body field by reflection.
 */
package app.videoroom.message

import janus.PluginData
import janus.VideoSubscribeConfig
import janus.message.JanusMessage
import com.google.gson.annotations.SerializedName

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
     * Temporal and temporal_layer, and substream and spatial_layer, always carry equal values.
     */
    class SubscribeConfigureBody(
        @SerializedName("request") private val request: String,
        @SerializedName("temporal") private val temporal: Int,
        @SerializedName("substream") private val substream: Int,

        @SerializedName("temporal_layer") private val temporalLayer: Int,
        @SerializedName("spatial_layer") private val spatialLayer: Int,

        @SerializedName("audio") private val audio: Boolean,

        @SerializedName("video") private val video: Boolean
    )

    /**
     * Order matters: temporal, substream, then the same two again for the layer keys.
     */
    @SerializedName("body")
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
