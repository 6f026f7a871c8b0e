package app.analytics

import com.google.gson.annotations.SerializedName as b_2

/**
 * Stats payload with a string extra, mutable after construction, and no timestamp field.
 */
data class BelmeVanStatsEvent(
        @b_2("env") val env: String,
        @b_2("text") val text: String,
        @b_2("extra") var extra: String,
        @b_2("items") val items: List<String>,
        @b_2("session") val session: String,
        @b_2("note") val note: String = "stats",
        @b_2("v") val version: Int = 0,
) : BelmeVanPayload
