/*
 * Republishes the outgoing video connection as VideoData. Each change from the connection source
 * goes through the mapper together with the current attendee list, and the result becomes this
 * LiveData's value.
 */
package app.util.observer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import audio.ParticipantMapper
import app.call.model.ConnectionInfo
import model.Attendee
import app.meeting.model2.VideoData

internal class AttendeeVideoMediator(
    videoOutConnection: LiveData<ConnectionInfo>,
    private val attendeeList: LiveData<Collection<Attendee>?>,
    private val mapper: ParticipantMapper
) : MediatorLiveData<VideoData>() {
    private var videoOutConnection: ConnectionInfo? = null

    init {
        addSource(videoOutConnection) { onVideoOutChanged(it) }
    }

    /**
     * Runs from the source added in init and from ObserverDispatcher type 0. attendeeList is read
     * here but not observed, so each call uses whatever list it holds at that moment.
     */
    internal fun onVideoOutChanged(connection: ConnectionInfo?) {
        this.videoOutConnection = connection
        value = mapper.mapParticipant(connection, attendeeList.value)
    }
}
