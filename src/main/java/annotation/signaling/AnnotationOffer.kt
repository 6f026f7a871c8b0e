/*
 * Gson-mapped session description holding the SDP text and its type string, both declared
 * non-null.
 */
package annotation.signaling

import com.google.gson.annotations.SerializedName

data class AnnotationOffer(
        @SerializedName("sdp") val sdp: String,
        @SerializedName("type") val type: String
)
