package app.signaling.janus

import com.google.gson.annotations.SerializedName as JsonField
import janus.message.JanusMessage
import janus.PluginData

class RegisterMessage(username: String,
                       pluginData: PluginData
        ): JanusMessage("message", pluginData) {

    /**
     * Every registration is sent as a guest; only the username varies.
     */
    @JsonField("body")
    private val body: RegisterBody = RegisterBody(
            username = username,
            request = "register",
            type = "guest"
    )

    class RegisterBody (
            @JsonField("username") val username: String,
            @JsonField("request") val request: String,
            @JsonField("type") val type: String
    )

}
