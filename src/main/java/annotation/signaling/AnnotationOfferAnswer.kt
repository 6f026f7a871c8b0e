package annotation.signaling

import com.google.gson.annotations.SerializedName as JsonField

/**
 * The Kotlin property offer is read from the JSON key "answer", not "offer".
 */
data class AnnotationOfferAnswer(
        @JsonField("penColor") val penColor: String,
        @JsonField("answer") val offer: AnnotationOffer?,
        @JsonField("initiatorAttendantId") val initiatorAttendantId: Int?,
        @JsonField("viewerAttendantId") val viewerAttendantId: Int?
)
