package app.meeting4

import com.google.gson.annotations.SerializedName

/**
 * Response wrapper JSON POJO.
 */
data class ResultWithCode<T>(

    /** Server message */
    @SerializedName("message") private val message: String?,

    /** Status code */
    @SerializedName("code") private val code: Int?,

    /** Response data */
    @SerializedName("data") val data: T?

)
