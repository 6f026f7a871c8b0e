/*
 * Gson-serialized analytics payload with env, text, an item list, a session and a nested JSON
 * object under "extra"; note defaults to "stats" and v to 0.
 */
package app.analytics

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class BelmeVanCreateStatsEvent(
        @SerializedName("env") val env: String,
        @SerializedName("text") val text: String,
        @SerializedName("extra") val extra: JsonObject,
        @SerializedName("items") val items: List<String>,
        @SerializedName("session") val session: String,
        @SerializedName("note") val note: String = "stats",
        @SerializedName("v") val version: Int = 0,
) : BelmeVanPayload
