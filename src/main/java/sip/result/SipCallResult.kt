package sip.result

import com.google.gson.annotations.SerializedName

/**
 * Reply of the SIP plugin to a register or call request; a failure carries an error code in its
 * result block.
 */
data class SipCallResult(
    @SerializedName("sip") val sip: String?,
    @SerializedName("result") val result: Result?
) {
    /** The event block; errorCode and reason stay null on success. */
    data class Result(
        @SerializedName("event") val event: String?,
        @SerializedName("error_code") val errorCode: Int?,
        @SerializedName("reason") val reason: String?
    )
}
