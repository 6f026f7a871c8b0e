/*
 * Carries one drawing pointer sample for Gson serialisation: the position, the canvas size, the
 * mouse phase flags and the viewer id. Equality compares every field, and the hash mixes the same
 * fields in the same order. The string form labels the event as a draw event.
 */
package app.events

import app.meeting4.HashUtils
import com.google.gson.annotations.SerializedName

/**
 * Draw event
 */
data class AnnotationEvent(@SerializedName("clientX") private val clientX: Float,
                           @SerializedName("clientY") private val clientY: Float,
                           @SerializedName("canvasWidth") private val canvasWidth: Int,
                           @SerializedName("canvasHeight") private val canvasHeight: Int,
                           @SerializedName("mouseEvent") private val mouseEvent: Boolean,
                           @SerializedName("mouseDown") private val mouseDown: Boolean?,
                           @SerializedName("mouseUp") private val mouseUp: Boolean?,
                           @SerializedName("mouseMove") private val mouseMove: Boolean?,
                           @SerializedName("viewerAttendantId") private val viewerAttendantId: Int?) : Event2() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnnotationEvent) return false

        if (clientX != other.clientX) return false
        if (clientY != other.clientY) return false
        if (canvasWidth != other.canvasWidth) return false
        if (canvasHeight != other.canvasHeight) return false
        if (mouseEvent != other.mouseEvent) return false
        if (mouseDown != other.mouseDown) return false
        if (mouseUp != other.mouseUp) return false
        if (mouseMove != other.mouseMove) return false
        if (viewerAttendantId != other.viewerAttendantId) return false

        return true
    }

    override fun hashCode(): Int {
        // Each step adds the next field's contribution and multiplies by 31, so field order
        // affects the result. The two canvas sizes are folded in through HashUtils.addHash with
        // the same multiplier.
        var result = clientX.hashCode() * 31
        result = (clientY.hashCode() + result) * 31
        result = HashUtils.addHash(canvasWidth, result, 31)
        result = HashUtils.addHash(canvasHeight, result, 31)
        // A true mouseEvent adds 1 and false adds 0, so with a running value of 10 the result
        // becomes (10+1)*31 = 341 or 10*31 = 310.
        result = (result + if (mouseEvent) 1 else 0) * 31
        // Each nullable flag and the viewer id add 0 when null.
        result = (result + (mouseDown?.hashCode() ?: 0)) * 31
        result = (result + (mouseUp?.hashCode() ?: 0)) * 31
        result = (result + (mouseMove?.hashCode() ?: 0)) * 31
        // The last field is added without a final multiply.
        return result + (viewerAttendantId?.hashCode() ?: 0)
    }

    override fun toString(): String {
        // The text says DrawEvent, not the class name, so search logs for that label.
        return "DrawEvent(clientX=$clientX, clientY=$clientY, canvasWidth=$canvasWidth, canvasHeight=$canvasHeight, mouseEvent=$mouseEvent, mouseDown=$mouseDown, mouseUp=$mouseUp, mouseMove=$mouseMove, viewerAttendantId=$viewerAttendantId)"
    }

}
