/*
 * Typed wrapper over one named private SharedPreferences file. Objects are stored as Gson JSON
 * strings. Writes go through apply, except clear, which commits synchronously.
 */
package storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class PreferenceStore(
    private val context: Context,
    private val gson: Gson,
    private val file: String
) {
    /**
     * Opened on first access, not at construction.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(file, Context.MODE_PRIVATE)
    }

    fun  getString(key: String, defaultValue: String? = null): String? {
        return prefs.getString(key, defaultValue)
    }

    @SuppressLint("ApplySharedPref")
    fun clear() {
        // Blocks until the wipe is written to disk.
        prefs.edit().clear().commit()
    }

    fun commit() {
        prefs.edit().commit()
    }

    fun  getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    fun  getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    fun <T> getObject(key: String, type: Class<T>): T? {
        // When the key is absent, Gson receives null and returns null.
        val prefsString = prefs.getString(key, null)
        return gson.fromJson(prefsString, type)
    }

    fun  putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun  putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun  putObject(`object`: Any?, key: String) {
        // Passing null removes the key instead of storing JSON null.
        if (`object` == null) {
            prefs.edit().remove(key).apply()
            return
        }
        val str = gson.toJson(`object`).toString()
        prefs.edit().putString(key, str).apply()
    }

    fun  putString(key: String, value: String?) {
        // SharedPreferences treats a null value as removing the key.
        prefs.edit().putString(key, value).apply()
    }
}
