/*
 * Gson payload carrying a single url string, printed as MsgFlowData(url=...).
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class MsgFlowData(
    @SerializedName("url")
    val url: String
) {
    override fun toString(): String {
        return StringBuilder()
            .append("MsgFlowData")
            .append("(url=$url")
            .append(")")
            .toString()
    }
}
