package app.meeting.model

import com.google.gson.annotations.SerializedName as JsonField

data class ContentInfo(
    @JsonField("ownerID")
    val ownerId: String,
    @JsonField("type")
    val type: String,
    @JsonField("path")
    val path: String?,
    @JsonField("isFilePlay")
    val filePlay: Boolean
) {
    /**
     * Labels use the JSON keys such as ownerID and isFilePlay rather than property names, so logs
     * match payload fields.
     */
    override fun toString(): String {
        return StringBuilder()
            .append("ContentInfo")
            .append("(ownerID=$ownerId")
            .append(", type=$type")
            .append(", path=$path")
            .append(", isFilePlay=$filePlay")
            .append(")")
            .toString()
    }
}
