package app.meeting.model

import com.google.gson.annotations.SerializedName as JsonField

/**
 * currentPage and pageCount are nullable, so readers must handle a status that carries no paging
 * data.
 */
data class ContentStatus(
    @JsonField("currentPage")
    val currentPage: Int?,
    @JsonField("pageCount")
    val pageCount: Int?,
    @JsonField("ownerID")
    val ownerId: String,
    @JsonField("requesterID")
    val requesterId: String?,
    @JsonField("state")
    val state: String,
    @JsonField("type")
    val type: String,
    @JsonField("paused")
    val paused: Boolean,
    @JsonField("isFilePlay")
    val filePlay: Boolean
) {
    /**
     * Labels mirror the JSON keys, so ownerId and requesterId log as ownerID and requesterID,
     * matching incoming payloads.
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
