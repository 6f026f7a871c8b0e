/*
 * Copies every bundle entry into a string map, writing the text "null" for null values, then sends
 * the event to Heap only while setEnabled(true) is in effect.
 */
package analytics2

import android.os.Bundle
import com.heapanalytics.android.Heap

object Tracker {
    private var enabled = false

    fun logEvent(event: String, bundle: Bundle) {
        val extras = HashMap<String, String>()
        for (k in bundle.keySet()) {
            val v = bundle.get(k)
            extras[k] = v?.toString() ?: "null"
        }
        if (enabled) {
            Heap.track(event, extras)
        }
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
