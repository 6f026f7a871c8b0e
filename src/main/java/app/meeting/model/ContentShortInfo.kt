/*
 * Gson-mapped summary of a share request: its type string, an optional requester name and a
 * file-play flag.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class ContentShortInfo(
    @SerializedName("type")
    val type: String,
    @SerializedName("requesterName")
    val requesterName: String?,
    @SerializedName("isFilePlay")
    val filePlay: Boolean
) {
    /**
     * filePlay prints under its JSON key, e.g. ContentShortInfo(type=..., requesterName=null,
     * isFilePlay=true).
     */
    override fun toString(): String {
        return StringBuilder()
            .append("ContentShortInfo")
            .append("(type=$type")
            .append(", requesterName=$requesterName")
            .append(", isFilePlay=$filePlay")
            .append(")")
            .toString()
    }
}
