package app.analytics

import com.google.gson.annotations.SerializedName as b_2

/**
 * Payload carrying source and destination plus optional extra and related fields; timestamped at
 * construction.
 */
data class BelmeVanJanusEvent(
    @b_2("dest") val dest: String,
    @b_2("env") val env: String,
    @b_2("extra") val extra: String?,
    @b_2("related") val related: String?,
    @b_2("session") val session: String,
    @b_2("src") val src: String,
    @b_2("text") val text: String,
    @b_2("ts") val time: Long = System.currentTimeMillis(),
    @b_2("v") val version: Int = 0,
) : BelmeVanPayload
