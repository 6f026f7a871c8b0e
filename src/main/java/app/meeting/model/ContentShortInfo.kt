package app.meeting.model

import com.google.gson.annotations.SerializedName as JsonField

data class ContentShortInfo(
    @JsonField("type")
    val type: String,
    @JsonField("requesterName")
    val requesterName: String?,
    @JsonField("isFilePlay")
    val filePlay: Boolean
) {
    /**
     * Labels follow the JSON keys, so filePlay logs as isFilePlay; a null requesterName prints as
     * null.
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
