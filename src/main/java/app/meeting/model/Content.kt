/*
 * Immutable record of a content share's owner, optional email, id and type, and its recording
 * status, with a hand-written string form.
 */
package app.meeting.model

data class Content(
    val ownerID: String,
    val ownerEmail: String?,
    val contentId: Long?,
    val type: ContentShareType?,
    val status: RecordingStatus,
) {
    /**
     * Nullable fields appear as the text null in this output.
     */
    override fun toString(): String {
        return StringBuilder()
            .append("Content")
            .append("(ownerID=$ownerID")
            .append(", ownerEmail=$ownerEmail")
            .append(", contentId=$contentId")
            .append(", type=$type")
            .append(", status=$status")
            .append(")")
            .toString()
    }
}
