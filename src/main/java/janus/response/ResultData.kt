package janus.response

import app.signaling.janus.JSEP as Jsep
import com.google.gson.annotations.SerializedName as b_2

data class ResultData<T>(
    @b_2("janus")
    val result: String,
    @b_2("transaction")
    val transaction: String,
    @b_2("sender")
    val handleId: Long?,
    @b_2("data")
    val data: T?,
    @b_2("plugindata")
    val pluginData: ResultPluginData<T>?,
    @b_2("jsep")
    val jsep: Jsep?,
    @b_2("error")
    val error: ErrorResultData?
) {
    /**
     * Builds an error-only result: the result is "error" and every payload field is null.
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
     * Only the error field is checked; the result string is ignored here.
     */
    fun hasError(): Boolean {
        return error != null
    }

    override fun toString(): String =
        "ResultData(result=$result, transaction=$transaction, handleId=$handleId, data=$data, pluginData=$pluginData, jsep=$jsep, error=$error)"
}
