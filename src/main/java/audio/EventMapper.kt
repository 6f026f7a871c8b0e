/*
 * Serializes an event to a JSON string through Gson's tree model.
 */
package audio

import app.events.Event2
import com.google.gson.Gson

internal class EventMapper(
    private val gson: Gson,
) {

    fun toJson(event: Event2): String = gson.toJsonTree(event).toString()
}
