/*
 * Builds a VideoRoom configure request that carries a JSEP alongside a body. The body holds
 * audio/video send flags, an optional bitrate and the codec name. Gson serializes the jsep and
 * body fields by reflection.
 */
package app.videoroom.message

import app.signaling.janus.JSEP as Jsep
import app.video.codec.CodecType
import janus.PluginData
import janus.message.JanusMessage
import java.util.Locale
import com.google.gson.annotations.SerializedName

/**
 * Janus VideoRoom CONFIGURE message
 */
class ConfigureMessage(
    @SerializedName("jsep") private val jsep: Jsep,
    pluginData: PluginData,
    videoCodec: CodecType,
    audio: Boolean,
    video: Boolean,
    bitrate: Int?
) : JanusMessage("message", pluginData) {

    /**
     * Plain holder whose field order must match the positional arguments in the body initializer
     * below.
     */
    class ConfigureBody(
        @SerializedName("request") private val request: String,

        /* Should we send audio */
        @SerializedName("audio") private val audio: Boolean,

        /* Should we send video */
        @SerializedName("video") private val video: Boolean,

        @SerializedName("bitrate") private val bitrate: Int?,

        @SerializedName("videocodec") private val videoCodec: String
    )

    /**
     * Locale.ROOT keeps lowercasing independent of device locale; a toString of VP8 would become
     * vp8. With Gson's default settings a null bitrate is left out.
     */
    @SerializedName("body")
    private val body = ConfigureBody(
        "configure",
        audio,
        video,
        bitrate,
        videoCodec.toString().lowercase(Locale.ROOT)
    )

}
