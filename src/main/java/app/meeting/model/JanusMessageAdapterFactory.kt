/*
 * Acts as a Gson TypeAdapterFactory. create returns a custom adapter for three raw types and null
 * for all others, which lets Gson keep searching its other factories. The JanusEvent adapter reads
 * the whole message into a JSON tree and chooses a concrete event class from its "janus" field. It
 * then parses that class with the delegate adapter Gson finds after this factory. A JSON null for
 * any of the three types throws instead of yielding null.
 */
package app.meeting.model

import app.janus.event.ErrorPluginEvent
import app.janus.event.JanusEvent
import app.janus.event.PluginEvent
import app.janus.event.RenegotiationPluginEvent
import app.janus.event.SlowLinkEvent
import app.janus.event.TimeoutPluginEvent
import app.janus.event.TricklePluginEvent
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonIOException
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.internal.bind.JsonTreeReader
import com.google.gson.internal.bind.TypeAdapters
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.IOException

/**
 * Registers custom Gson adapters for SessionState, MaxVideoFeed and JanusEvent; every other type
 * falls through to Gson's defaults.
 */
class JanusMessageAdapterFactory : TypeAdapterFactory {

    // Accepts either a bare number or a [flag, number] pair.
    private class PairTypeAdapter : TypeAdapter<MaxVideoFeed>() {

        /**
         * A bare number means the limit flag is true, so 3 reads as MaxVideoFeed(true, 3) and
         * [false, 5] reads as MaxVideoFeed(false, 5). Objects, and arrays of any length other than
         * 2, throw.
         */
        override fun read(reader: JsonReader?): MaxVideoFeed {
            // The null token is consumed and then rejected, so this adapter never returns a null
            // MaxVideoFeed.
            if (reader == null || reader.peek() === JsonToken.NULL) {
                reader?.nextNull()
                throw JsonParseException("empty enum value")
            }
            // Reads the next value whole, whatever its shape, so its type can be checked before
            // choosing the bare or pair form.
            val element = TypeAdapters.JSON_ELEMENT.read(reader)
            if (element is JsonPrimitive) {
                return MaxVideoFeed(true, element.asInt)
            } else if (element is JsonArray) {
                if (element.size() != 2) {
                    throw JsonParseException("invalid json format")
                }
                return MaxVideoFeed(element[0].asBoolean, element[1].asInt)
            } else {
                throw JsonParseException("invalid json format")
            }
        }

        override fun write(out: JsonWriter?, value: MaxVideoFeed?) {
            if (value == null) {
                out?.nullValue()
                return
            }
            // Writes the [flag, limit] array form that read accepts.
            out?.beginArray()
            out?.value(value.isLimitReached)
            out?.value(value.limit)
            out?.endArray()
        }
    }

    // Picks the event type from the "janus" field; "event" messages carrying a "jsep" are renegotiations.
    private inner class JanusEventAdapter(private val gson: Gson?) : TypeAdapter<JanusEvent>() {

        /**
         * Buffers the message as a tree because the type decision needs the "janus" and "jsep"
         * fields before any concrete class can be parsed.
         */
        override fun read(reader: JsonReader?): JanusEvent {
            if (reader == null || reader.peek() === JsonToken.NULL) {
                reader?.nextNull()
                throw JsonParseException("empty enum value")
            }
            val element = TypeAdapters.JSON_ELEMENT.read(reader)
            // A message that is not an object, or that lacks a string "janus" field, fails on this
            // line instead of reaching the fallback branch.
            val janusEvent = element.asJsonObject.get("janus").asString
            // Any "janus" value not listed falls back to PluginEvent, and so does an "event"
            // without "jsep"; only an "event" carrying "jsep" becomes RenegotiationPluginEvent.
            val adapter = when (janusEvent) {
                "timeout" -> nextAdapter(TimeoutPluginEvent::class.java)
                "slowlink" -> nextAdapter(SlowLinkEvent::class.java)
                "trickle" -> nextAdapter(TricklePluginEvent::class.java)
                "error" -> nextAdapter(ErrorPluginEvent::class.java)
                "event" -> if (element.asJsonObject.has("jsep"))
                    nextAdapter(RenegotiationPluginEvent::class.java)
                else
                    nextAdapter(PluginEvent::class.java)
                else -> nextAdapter(PluginEvent::class.java)
            }
            try {
                // Replays the already-consumed tree through a JsonTreeReader so the delegate sees
                // the same JSON. A missing adapter (gson null) or a null result becomes a parse
                // error.
                return adapter?.read(JsonTreeReader(element))
                        ?: throw JsonParseException("invalid json format")
            } catch (e: IOException) {
                // Wraps I/O failures from the delegate in Gson's unchecked JsonIOException.
                throw JsonIOException(e)
            }
        }

        override fun write(out: JsonWriter?, value: JanusEvent?) {
            // Writes through the delegate for JanusEvent itself; when gson is null, nothing is
            // written.
            nextAdapter(JanusEvent::class.java)?.write(out, value)
        }

        /**
         * getDelegateAdapter skips the given factory and returns the next matching adapter.
         * Passing the outer factory instance is what keeps write, whose type is JanusEvent, from
         * resolving back to this adapter.
         */
        private fun <T> nextAdapter(c: Class<T>) = gson?.getDelegateAdapter(this@JanusMessageAdapterFactory, TypeToken.get(c))
    }

    /**
     * Maps SessionState by constant name: case-insensitively on read, and as the exact constant
     * name on write.
     */
    private class EnumTypeAdapter : TypeAdapter<SessionState>() {
        override fun read(reader: JsonReader?): SessionState? {
            if (reader?.peek() === JsonToken.NULL) {
                reader?.nextNull()
                throw JsonParseException("empty enum value")
            }
            val name =
                    reader?.nextString()
                            ?: throw JsonParseException("empty enum value")
            // Case is ignored, so a lowercase value still finds its constant. A name that matches
            // no constant yields null rather than an error.
            return SessionState.values().firstOrNull { it.name.equals(name, ignoreCase = true) }
        }

        override fun write(out: JsonWriter?, value: SessionState?) {
            if (value == null) {
                out?.nullValue()
                return
            }
            out?.value(value.name)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson?, type: TypeToken<T>?): TypeAdapter<T>? {
        val rawType = type?.rawType
        val adapter = when (rawType) {
            SessionState::class.java ->
                EnumTypeAdapter()
            MaxVideoFeed::class.java ->
                PairTypeAdapter()
            JanusEvent::class.java ->
                JanusEventAdapter(gson)
            else -> null
        }
        // The unchecked cast holds because each branch builds the adapter for exactly the rawType
        // it matched.
        return adapter as TypeAdapter<T>?
    }
}
