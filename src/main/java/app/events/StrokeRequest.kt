package app.events

import com.google.gson.annotations.SerializedName as b_2

/**
 * Color change event
 */
class StrokeRequest(@b_2("updatedColor") private val updatedColor: String,
                    @b_2("viewerAttendantId") private val viewerAttendantId: Int) : Event2() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StrokeRequest) return false

        if (updatedColor != other.updatedColor) return false
        if (viewerAttendantId != other.viewerAttendantId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = updatedColor.hashCode()
        // Uses the same two fields that equals compares, so equal events always hash equally.
        result = result * 31 + viewerAttendantId.hashCode()
        return result
    }

    override fun toString(): String {
        // Labelled ColorEvent rather than the class name, as in the doc comment.
        return "ColorEvent(updatedColor=$updatedColor, viewerAttendantId=$viewerAttendantId)"
    }
}
