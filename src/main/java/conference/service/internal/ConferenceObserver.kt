/*
 * Routes values from several observed sources into the conference service, picking the handler by
 * the integer kind given at construction. Kind 0 forwards connection state and kind 1 resyncs
 * volume when the audio device changes. Kind 2 forwards meeting activity, and any other kind
 * passes error events to LockedOrFinishedHandler.
 */
package conference.service.internal

import androidx.lifecycle.Observer
import app.meeting.error.MeetingError
import app.meeting.model2.ConnectionState
import app.util.event.Event
import audio.AudioDevice
import net.evvotec.anymeeting.ui.service.conference.ConferenceConnectionService

internal class ConferenceObserver(val service: ConferenceConnectionService, val kind: Int): Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (this.kind) {
            0 -> {
                service.onConnectionStateChanged(value as ConnectionState)
                return
            }
            1 -> {
                value as AudioDevice
                service.volumeChangeObserver.syncVolume()
                return
            }
            2 -> {
                // The nullable cast lets a null value reach the meeting-active observer unchanged.
                service.meetingActiveObserver.onChanged(value as Boolean?)
                return
            }
            else -> {
                (value as Event<MeetingError>?)?.consumeIf(LockedOrFinishedHandler(service))
                return
            }
        }
    }
}
