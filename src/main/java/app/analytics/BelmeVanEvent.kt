package app.analytics

import com.google.gson.annotations.SerializedName as b_2

/**
 * Time-stamped payload whose note defaults to "on"; the timestamp is taken at construction.
 */
data class BelmeVanEvent(
        @b_2("env") val env: String,
        @b_2("text") val text: String,
        @b_2("items") val items: List<String>,
        @b_2("session") val session: String,
        @b_2("note") val note: String = "on",
        @b_2("ts") val time: Long = System.currentTimeMillis(),
        @b_2("v") val version: Int = 0,
) : BelmeVanPayload
