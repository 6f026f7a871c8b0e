/*
 * Holds a stats payload that Gson turns into JSON: an attendee, a connection config with its ICE
 * servers, an id, a start value, a url and a constraints string. The nested classes exist only to
 * be embedded in the outer one.
 */
package app.analytics

import com.google.gson.annotations.SerializedName

/**
 * The constraints default is a Kotlin string, so Gson writes it as a quoted JSON string rather
 * than as a nested object.
 */
data class BelmeVanStatsExtra(
    @SerializedName("attendee")
    private val attendee: StatsAttendee,
    @SerializedName("config")
    private val config: StatsConfig,
    @SerializedName("id")
    private val id: String,
    @SerializedName("start")
    private val start: Long,
    @SerializedName("url")
    private val url: String,
    @SerializedName("constraints")
    private val ctr: String = "{optional:[{DtlsSrtpKeyAgreement:true},{googDscp:true}]}"
) {

    data class StatsAttendee(
        @SerializedName("name")
        private val name: String,
        @SerializedName("email")
        private val email: String,
        @SerializedName("host")
        private val host: Boolean
    )

    data class StatsConfig(
        @SerializedName("iceServers")
        private val iceServers: List<StatIceServers>,
        @SerializedName("iceTransportPolicy")
        private val iceTransportPolicy: String,
        @SerializedName("sdpSemantics")
        private val sdpSemantics: String
    )

    /**
     * Only url is required; with a default Gson instance, null urls, credential or username are
     * left out of the JSON.
     */
    data class StatIceServers(
        @SerializedName("url")
        private val url: String,
        @SerializedName("urls")
        private val urls: String?,
        @SerializedName("credential")
        private val credential: String?,
        @SerializedName("username")
        private val username: String?
    )
}
