/*
 * Carries a colour change, as the new colour string and the viewer id it applies to, for Gson
 * serialisation under the given names. Equality and hashing use both fields, and toString labels
 * it ColorEvent.
 */
package app.events

import com.google.gson.annotations.SerializedName

/**
 * Color change event
 */
class StrokeRequest(@SerializedName("updatedColor") private val updatedColor: String,
                    @SerializedName("viewerAttendantId") private val viewerAttendantId: Int) : Event2() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StrokeRequest) return false

        if (updatedColor != other.updatedColor) return false
        if (viewerAttendantId != other.viewerAttendantId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = updatedColor.hashCode()
        // For example, a colour hash of 5 and viewer id 2 give 5*31+2 = 157.
        result = result * 31 + viewerAttendantId.hashCode()
        return result
    }

    override fun toString(): String {
        return "ColorEvent(updatedColor=$updatedColor, viewerAttendantId=$viewerAttendantId)"
    }
}
