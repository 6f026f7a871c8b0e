/*
 * Gives a bound screen LiveData of the conference's state and two commands. The rating stream is
 * the only mutable one, and it wraps its values in one-shot Events, so each rating request is
 * handled once. All other streams are read-only for the screen.
 */
package conference

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.dialog.MeetingJoinData
import app.feedback.domain.CallRatingData
import app.meeting.model2.ConnectionState
import app.util.event.Event
import audio.AudioDevice

/**
 * What a bound screen gets from the conference service: the meeting's live state, joining and
 * leaving.
 */
interface ConferenceServiceBinder {
    /** The audio route in use. */
    fun getMeetingStateLive(): LiveData<AudioDevice>

    /**
     * Connection progress of the meeting, as the ConnectionState model describes it.
     */
    fun getConnectionStateLive(): LiveData<ConnectionState>

    /** Whether the own video is sent. */
    fun getMeetingFlagsLive(): LiveData<Boolean>

    /** Whether the meeting is being recorded. */
    fun getRalvoTorLive(): LiveData<Boolean>

    /** Whether a meeting is active, changes only. */
    fun getConnectedLive(): LiveData<Boolean>

    /** The rating asked for after a meeting. */
    fun getMeetingEventsLive(): MutableLiveData<Event<CallRatingData>>

    fun joinMeeting(meetingJoinData: MeetingJoinData)

    /** Leaves the meeting; true ends it for everyone. */
    fun endMeeting(endMeeting: Boolean)
}
