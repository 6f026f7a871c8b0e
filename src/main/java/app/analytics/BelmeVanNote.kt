package app.analytics

import com.google.gson.annotations.SerializedName

/**
 * Same shape as BelmeVanEvent, but note defaults to "over".
 */
data class BelmeVanNote(
    @SerializedName("env") val env: String,
    @SerializedName("text") val text: String,
    @SerializedName("items") val items: List<String>,
    @SerializedName("session") val session: String,
    @SerializedName("note") val note: String = "over",
    @SerializedName("ts") val time: Long = System.currentTimeMillis(),
    @SerializedName("v") val version: Int = 0,
) : BelmeVanPayload
