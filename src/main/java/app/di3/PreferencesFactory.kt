/*
 * Supplies a PreferenceStore built from the injected Context and Gson, with mode selecting
 * PREF_DEBUG (0), PREF_MEETING (1) or PREF_USER (any other value). get() delegates to
 * createPreferenceStore, which pulls both providers and builds a new store on every call.
 */
package app.di3

import android.content.Context
import storage.PreferenceStore

class PreferencesFactory<T>(
    private val contextProvider: javax.inject.Provider<Context>,
    private val gsonProvider: javax.inject.Provider<com.google.gson.Gson>,
    val mode: Int
) : javax.inject.Provider<T> {

    // Each mode backs the store with its own preferences file
    fun createPreferenceStore(): PreferenceStore {
        return when (mode) {
            0 -> {
                val context = contextProvider.get()
                val json = gsonProvider.get()
                // PREF_DEBUG is the same name that AppModule passes to getSharedPreferences when
                // it reads ENVIRONMENT_CONFIG.
                PreferenceStore(context, json, "PREF_DEBUG")
            }

            1 -> {
                val context = contextProvider.get()
                val json = gsonProvider.get()
                PreferenceStore(context, json, "PREF_MEETING")
            }

            else -> {
                val context = contextProvider.get()
                val json = gsonProvider.get()
                PreferenceStore(context, json, "PREF_USER")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any? {
        return when (mode) {
            0 -> createPreferenceStore()
            1 -> createPreferenceStore()
            else -> createPreferenceStore()
        }
    }
}
