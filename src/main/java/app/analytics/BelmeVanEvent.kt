/*
 * Gson-serialized analytics payload with env, text, items and session; note defaults to "on", and
 * ts is stamped with epoch milliseconds at construction.
 */
package app.analytics

import com.google.gson.annotations.SerializedName

data class BelmeVanEvent(
        @SerializedName("env") val env: String,
        @SerializedName("text") val text: String,
        @SerializedName("items") val items: List<String>,
        @SerializedName("session") val session: String,
        @SerializedName("note") val note: String = "on",
        @SerializedName("ts") val time: Long = System.currentTimeMillis(),
        @SerializedName("v") val version: Int = 0,
) : BelmeVanPayload
