/*
 * Generic envelope of a message, a code and a typed data payload, all nullable.
 */
package meeting3

import com.google.gson.annotations.SerializedName

data class ResultWithCode<T>(
    @SerializedName("message") var message: String?,
    @SerializedName("code") var code: Int?,
    @SerializedName("data") var data: T?
)
