/*
 * Gson-mapped annotation reply carrying the pen color and both attendant ids; the offer property
 * is read from the JSON key answer, not offer.
 */
package annotation.signaling

import com.google.gson.annotations.SerializedName

data class AnnotationOfferAnswer(
        @SerializedName("penColor") val penColor: String,
        @SerializedName("answer") val offer: AnnotationOffer?,
        @SerializedName("initiatorAttendantId") val initiatorAttendantId: Int?,
        @SerializedName("viewerAttendantId") val viewerAttendantId: Int?
)
