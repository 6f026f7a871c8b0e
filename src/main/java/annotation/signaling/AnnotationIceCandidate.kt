/*
 * Gson-mapped ICE candidate for annotation signaling, naming the sending and receiving attendant
 * ids; every field may be null.
 */
package annotation.signaling

import com.google.gson.annotations.SerializedName
import janus.plugin.Candidate

data class AnnotationIceCandidate(
        @SerializedName("candidate") val candidate: Candidate?,
        @SerializedName("fromAttendantId") val fromAttendantId: Int?,
        @SerializedName("toAttendantId") val toAttendantId: Int?
)
