package annotation.signaling

import com.google.gson.annotations.SerializedName as JsonField

/**
 * All fields default to null so the object can be built empty and filled after parsing.
 */
data class AnnotationOfferResponse(
        @JsonField("exchangeToken") var exchangeToken: String? = null,
        @JsonField("initiatorAttendantId") var initiatorAttendantId: Int? = null,
        @JsonField("offer") var offer: AnnotationOffer? = null,
        @JsonField("viewerAttendantId") var viewerAttendantId: Int? = null
)
