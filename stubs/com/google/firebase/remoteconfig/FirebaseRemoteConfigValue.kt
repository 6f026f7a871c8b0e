// Stand-in for a Firebase Remote Config value: one default of the app, kept as its string form.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(private val value: String) {
    fun asString(): String = value

    /**
     * Only "true" and "1" count here; the real value also reads t, yes, y and on as true.
     */
    fun asBoolean(): Boolean = value.equals("true", ignoreCase = true) || value == "1"

    /** Whole numbers, or decimals cut to their whole part (30.0 gives 30); anything else is 0. */
    fun asLong(): Long = value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: 0L
}
