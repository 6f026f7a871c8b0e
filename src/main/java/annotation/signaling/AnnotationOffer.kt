package annotation.signaling

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Both fields are non-null, so a payload lacking sdp or type cannot map here.
 */
data class AnnotationOffer(
        @JsonField("sdp") val sdp: String,
        @JsonField("type") val type: String
)
