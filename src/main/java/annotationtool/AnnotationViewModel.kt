/*
 * Exposes LiveData state for a screen-share annotation overlay and forwards pen color, stroke and
 * event calls to the two interactors. A single connection-state stream from observeUserStatus
 * feeds both connected and isConnectable. showOverlay is built from connected, annotating,
 * screenSharing and meetingInteractor. Until setSelectedColor is called, every outgoing request
 * carries 0 in place of selectedColor.
 */
package annotationtool

import android.graphics.Color
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.events.AnnotationEvent
import app.events.StrokeRequest
import app.coroutines.AppDispatchers
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.draw.CombinedDrawLiveData
import app.meeting.model.IceConnectionState.ConnectionState
import app.util.event.distinctUntilChanged2
import app.util.event.isTrue
import app.util.event.map2
import app.di.modules.toHexColor
import kotlinx.coroutines.launch

class AnnotationViewModel(
    private val annotationInteractor: MeetingConfigInteractor,
    private val meetingInteractor: MeetingInteractor
) : ViewModel() {

    /**
     * Shared by connected and isConnectable, so both derive from the same deduplicated stream.
     */
    private val connectionState =
        annotationInteractor.observeUserStatus().distinctUntilChanged2()
    /**
     * Starts false and changes only through setAnnotating.
     */
    private val annotating = MutableLiveData(false)
    private val connected = connectionState.map2 { it == ConnectionState.CONNECTED }

    val annotationAvailable =
        annotationInteractor.observeDialogVisible()

    /**
     * A null participant yields false; otherwise the participant must be both connected and
     * enabled.
     */
    val screenSharing =
        meetingInteractor.participant
            .map2 { it != null && it.isConnected && it.isEnabled }
            .distinctUntilChanged2()

    val showOverlay =
        CombinedDrawLiveData(connected, annotating, screenSharing, meetingInteractor)
            .distinctUntilChanged2()

    val color = MutableLiveData<Int>()
    /**
     * Stays null until setSelectedColor runs; readers substitute 0.
     */
    private var selectedColor: Int? = null

    val isConnectable =
        connectionState.map2 { it != ConnectionState.DISCONNECTED }.distinctUntilChanged2()

    /**
     * attendantId is parsed as an Int, so a missing or non-numeric id such as "12a" gives null.
     */
    val meetingId = meetingInteractor.calanderList
        .map2 { it?.attendantId?.toIntOrNull() }
        .distinctUntilChanged2()

    /**
     * postValue lets this run off the main thread; the fragment observes color to set the stroke
     * color.
     */
    fun setColor(newColor: Int) {
        color.postValue(newColor)
        annotationInteractor.sendReaction(
            StrokeRequest(
                newColor.toHexColor(),
                selectedColor ?: 0
            )
        )
    }



    fun disconnect() {
        launchDisconnect()
    }

    private fun launchDisconnect() {
        viewModelScope.launch(AppDispatchers.io) {
            annotationInteractor.clearErrors()
        }
    }

    /**
     * annotating is checked first, so when both annotating and connected are true only reset runs.
     * If neither is true, the pen color falls back to Color.RED while color has no value yet.
     */
    fun toggleAnnotation() {
        when {
            annotating.isTrue() -> meetingInteractor.reset()
            connected.isTrue() -> launchDisconnect()
            else -> {
                viewModelScope.launch(AppDispatchers.io) {
                    annotationInteractor.setPenColor(
                        (color.value ?: Color.RED).toHexColor(),
                        selectedColor ?: 0
                    )
                }
            }
        }
    }

    fun sendEvent(event: AnnotationEvent) {
        // copy keeps every other field of the event and replaces only viewerAttendantId.
        val colored = event.copy(viewerAttendantId = selectedColor ?: 0)
        annotationInteractor.sendEvent(colored)
    }

    fun setSelectedColor(color: Int) {
        selectedColor = color
    }


    fun setAnnotating(value: Boolean) {
        annotating.postValue(value)
    }
}
