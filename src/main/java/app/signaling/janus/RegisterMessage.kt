/*
 * Builds a Janus "message" that registers the given username as a guest. Its body carries the
 * "register" request and the "guest" type, and the plugin data goes to the base message.
 */
package app.signaling.janus

import com.google.gson.annotations.SerializedName
import janus.message.JanusMessage
import janus.PluginData

class RegisterMessage(username: String,
                       pluginData: PluginData
        ): JanusMessage("message", pluginData) {

    @SerializedName("body")
    private val body: RegisterBody = RegisterBody(
            username = username,
            request = "register",
            type = "guest"
    )

    class RegisterBody (
            @SerializedName("username") val username: String,
            @SerializedName("request") val request: String,
            @SerializedName("type") val type: String
    )

}
