package meeting3

import com.google.gson.annotations.SerializedName as b_2

/**
 * Generic envelope: message, code and data are all nullable, so check them before use.
 */
data class ResultWithCode<T>(
    @b_2("message") var message: String?,
    @b_2("code") var code: Int?,
    @b_2("data") var data: T?
)
