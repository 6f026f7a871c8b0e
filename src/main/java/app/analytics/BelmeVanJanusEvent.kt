/*
 * Gson-serialized analytics payload naming a source and destination, with nullable extra and
 * related strings; ts defaults to epoch milliseconds at construction, and v defaults to 0.
 */
package app.analytics

import com.google.gson.annotations.SerializedName

data class BelmeVanJanusEvent(
    @SerializedName("dest") val dest: String,
    @SerializedName("env") val env: String,
    @SerializedName("extra") val extra: String?,
    @SerializedName("related") val related: String?,
    @SerializedName("session") val session: String,
    @SerializedName("src") val src: String,
    @SerializedName("text") val text: String,
    @SerializedName("ts") val time: Long = System.currentTimeMillis(),
    @SerializedName("v") val version: Int = 0,
) : BelmeVanPayload
