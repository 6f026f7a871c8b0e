package app.meeting4

import com.google.gson.annotations.SerializedName as JsonField

/**
 * Response wrapper JSON POJO.
 */
data class ResultWithCode<T>(

    /** Server message */
    @JsonField("message") private val message: String?,

    /** Status code */
    @JsonField("code") private val code: Int?,

    /** Response data */
    @JsonField("data") val data: T?

)
