/*
 * Generic janus response envelope parsed with Gson, carrying the response kind, transaction,
 * sender handle, payload, plugin payload, jsep and an optional error.
 */
package janus.response

import app.signaling.janus.JSEP as Jsep
import com.google.gson.annotations.SerializedName

data class ResultData<T>(
    @SerializedName("janus")
    val result: String,
    @SerializedName("transaction")
    val transaction: String,
    @SerializedName("sender")
    val handleId: Long?,
    @SerializedName("data")
    val data: T?,
    @SerializedName("plugindata")
    val pluginData: ResultPluginData<T>?,
    @SerializedName("jsep")
    val jsep: Jsep?,
    @SerializedName("error")
    val error: ErrorResultData?
) {
    /**
     * Builds a local error response for a transaction with every other optional field null, so
     * hasError returns true.
     */
    constructor(error: ErrorResultData, transaction: String) : this(
        result = "error",
        transaction = transaction,
        handleId = null,
        data = null,
        pluginData = null,
        jsep = null,
        error = error
    )

    /**
     * Checks only the error field, not the result string.
     */
    fun hasError(): Boolean {
        return error != null
    }

    override fun toString(): String =
        "ResultData(result=$result, transaction=$transaction, handleId=$handleId, data=$data, pluginData=$pluginData, jsep=$jsep, error=$error)"
}
