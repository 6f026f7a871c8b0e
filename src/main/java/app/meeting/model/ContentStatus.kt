/*
 * Gson-mapped snapshot of a content share's state: paging position, owner and requester, state and
 * type strings, and paused and file-play flags.
 */
package app.meeting.model

import com.google.gson.annotations.SerializedName

/**
 * currentPage and pageCount are nullable, so code reading them must handle shares that have no
 * pages.
 */
data class ContentStatus(
    @SerializedName("currentPage")
    val currentPage: Int?,
    @SerializedName("pageCount")
    val pageCount: Int?,
    @SerializedName("ownerID")
    val ownerId: String,
    @SerializedName("requesterID")
    val requesterId: String?,
    @SerializedName("state")
    val state: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("paused")
    val paused: Boolean,
    @SerializedName("isFilePlay")
    val filePlay: Boolean
) {
    /**
     * Labels follow the JSON keys, not the Kotlin names: ownerId prints as ownerID=, requesterId
     * as requesterID= and filePlay as isFilePlay=.
     */
    override fun toString(): String {
        return StringBuilder()
            .append("ContentStatus")
            .append("(currentPage=$currentPage")
            .append(", pageCount=$pageCount")
            .append(", ownerID=$ownerId")
            .append(", requesterID=$requesterId")
            .append(", state=$state")
            .append(", type=$type")
            .append(", paused=$paused")
            .append(", isFilePlay=$filePlay")
            .append(")")
            .toString()
    }
}
