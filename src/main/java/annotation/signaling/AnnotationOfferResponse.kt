/*
 * Gson-mapped offer message with an exchange token, attendant ids and session description; every
 * property is mutable and stays null when its key is absent.
 */
package annotation.signaling

import com.google.gson.annotations.SerializedName

data class AnnotationOfferResponse(
        @SerializedName("exchangeToken") var exchangeToken: String? = null,
        @SerializedName("initiatorAttendantId") var initiatorAttendantId: Int? = null,
        @SerializedName("offer") var offer: AnnotationOffer? = null,
        @SerializedName("viewerAttendantId") var viewerAttendantId: Int? = null
)
