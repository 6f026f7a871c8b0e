package annotation.signaling

import com.google.gson.annotations.SerializedName as JsonField
import janus.plugin.Candidate

/**
 * Every field is nullable, so a message missing any key still parses and must be null-checked.
 */
data class AnnotationIceCandidate(
        @JsonField("candidate") val candidate: Candidate?,
        @JsonField("fromAttendantId") val fromAttendantId: Int?,
        @JsonField("toAttendantId") val toAttendantId: Int?
)
