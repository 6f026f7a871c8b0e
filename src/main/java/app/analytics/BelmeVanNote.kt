package app.analytics

import com.google.gson.annotations.SerializedName as b_2

/**
 * Same shape as BelmeVanEvent, but note defaults to "over".
 */
data class BelmeVanNote(
    @b_2("env") val env: String,
    @b_2("text") val text: String,
    @b_2("items") val items: List<String>,
    @b_2("session") val session: String,
    @b_2("note") val note: String = "over",
    @b_2("ts") val time: Long = System.currentTimeMillis(),
    @b_2("v") val version: Int = 0,
) : BelmeVanPayload
