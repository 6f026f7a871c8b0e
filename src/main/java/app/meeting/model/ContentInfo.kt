/*
 * Gson-mapped description of shared content: owner, type string, optional path and whether a file
 * is played.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

data class ContentInfo(
    @SerializedName("ownerID")
    val ownerId: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("path")
    val path: String?,
    @SerializedName("isFilePlay")
    val filePlay: Boolean
) {
    /**
     * Labels follow the JSON keys rather than the Kotlin names, so ownerId prints as ownerID= and
     * filePlay as isFilePlay=.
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
