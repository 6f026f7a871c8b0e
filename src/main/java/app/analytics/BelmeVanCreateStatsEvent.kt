package app.analytics

import com.google.gson.JsonObject as q_2
import com.google.gson.annotations.SerializedName as b_2

/**
 * Stats payload whose extra is a structured object rather than a string; note defaults to "stats".
 */
data class BelmeVanCreateStatsEvent(
        @b_2("env") val env: String,
        @b_2("text") val text: String,
        @b_2("extra") val extra: q_2,
        @b_2("items") val items: List<String>,
        @b_2("session") val session: String,
        @b_2("note") val note: String = "stats",
        @b_2("v") val version: Int = 0,
) : BelmeVanPayload
