/*
 * Gson-serialized analytics payload like the other stats payload, except that extra is a mutable
 * plain string rather than a JSON object; it has no timestamp.
 */
package app.analytics

import com.google.gson.annotations.SerializedName

data class BelmeVanStatsEvent(
        @SerializedName("env") val env: String,
        @SerializedName("text") val text: String,
        @SerializedName("extra") var extra: String,
        @SerializedName("items") val items: List<String>,
        @SerializedName("session") val session: String,
        @SerializedName("note") val note: String = "stats",
        @SerializedName("v") val version: Int = 0,
) : BelmeVanPayload
