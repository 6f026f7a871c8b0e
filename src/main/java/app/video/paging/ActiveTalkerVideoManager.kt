package app.video.paging

import app.coroutines.AppDispatchers
import app.logging.LogManager
import app.meeting.model.Attendant
import app.meeting.model.TalkingInfo
import app.call.model.ConnectionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.properties.Delegates

/**
 * Manager to select the active talkers to show at video paging. Sets up delay to ensure active talker does not switch too often.
 */
class ActiveTalkerVideoManager(
    private val listener: Listener,
) {

    private val logger = LogManager.getLogger("ActiveTalkerVideoManager", "Incoming video")
    private val scope = CoroutineScope(AppDispatchers.dispatcher())

    private var talkerJob: Job? = null
    // ID of the attendants which have to show video during paging
    private var videoUserIds = listOf<Long>()
    // Set of connected attendants
    private var attendees = setOf<Attendant>()
    private var attendeeStates = mutableMapOf<String, TalkingInfo>()

    /**
     * Any change of the shown talker republishes the video ids and the active talker.
     */
    private var currentActiveTalkerId by Delegates.observable<String?>(null) { _, old, new ->
        if (old != new) {
            updateActiveTalkers()
        }
    }

    private var nextActiveTalkerId by Delegates.observable<String?>(null) { _, old, new ->
        if (old != new) {
            updateActiveTalkers()
            when (new) {
                // Clearing the queued talker cancels any pending delayed re-evaluation.
                null -> talkerJob?.cancel()
                // schedule to switch active talker after the swap interval
                else -> talkerJob = scope.launch {
                    delay(ACTIVE_TALKER_SWAP_INTERVAL)
                    updateActiveTalker()
                }
            }
        }
    }

    // true if the active talker view is shown during paging
    var isEnabled: Boolean by Delegates.observable(false) { _, old, now ->
        if (old != now) {
            when (now) {
                true -> updateActiveTalkers()
                else -> listener.onActiveTalkerChanged(null)
            }
        }
    }

    private fun updateActiveTalkers() {
        if (isEnabled) {
            // Ids that do not parse as Long are dropped, so at most two ids are paged: current and
            // queued.
            val activeTalkerIds = listOfNotNull(currentActiveTalkerId?.toLongOrNull(), nextActiveTalkerId?.toLongOrNull())
            listener.onVideoUserIdsChanged(activeTalkerIds)
            listener.onActiveTalkerChanged(currentActiveTalkerId)
        }
        // Logged even when disabled, so selection changes are traced while hidden.
        logger.log("Active talkers set to $currentActiveTalkerId, $nextActiveTalkerId")
    }

    private fun findEarliestSpeaker(): Attendant? {
        return attendees
            .filter { it.attendantId != currentActiveTalkerId && isActiveCandidate(it) && it.isActiveSpeaker }
            .minByOrNull { getAttendeeState(it).talkingStartTime }
    }

    private fun getAttendeeState(attendant: Attendant): TalkingInfo {
        // Attendants without recorded state get a default TalkingInfo.
        return attendeeStates[attendant.attendantId] ?: TalkingInfo()
    }

    private fun isActiveCandidate(attendant: Attendant?) = when {
        attendant == null -> false
        attendant.isVideoMuted -> false
        attendant.isCurrentUser -> false
        else -> true
    }

    /**
     * Cancels the pending switch first; the talker ids are cleared last so their observers see
     * empty state.
     */
    fun reset() {
        talkerJob?.cancel()
        videoUserIds = emptyList()
        attendees = setOf()
        attendeeStates = mutableMapOf()
        currentActiveTalkerId = null
        nextActiveTalkerId = null
    }

    /**
     * Updates all connected attendants and the talking state
     */
    fun setAttendees(attendees: Set<Attendant>) {
        this.attendees = attendees

        // set talking info
        attendees.forEach { attendee ->
            val state = attendeeStates[attendee.attendantId]
            val isTalking = attendee.isTalking
            // update talking info if it has changed or it does not exist yet
            if (state == null || isTalking != state.isTalking) {
                attendeeStates[attendee.attendantId] = when {
                    isTalking -> TalkingInfo(true, System.currentTimeMillis(), 0, 4)
                    else -> TalkingInfo(false, 0, System.currentTimeMillis(), 2)
                }
            }
        }
        updateActiveTalker()
    }

    fun updateVideoUserIds(list: List<ConnectionInfo>) {
        // which attendants have video paged
        videoUserIds = list.filter { it.isVideoEnabled }.map { it.attendeeId }
        updateActiveTalker()
    }

    private fun updateActiveTalker() {
        // fetch speaker that is currently shown in active talker view
        val currentActiveTalker = attendees.firstOrNull { it.attendantId == currentActiveTalkerId }

        // fetch speaker that has been speaking for the longest
        val earliestSpeaker = findEarliestSpeaker()

        if (!isActiveCandidate(currentActiveTalker)) {
            // if current active talker isn't actually providing anything, replace with talker or any usable speaker
            val newActiveSpeaker = earliestSpeaker ?: attendees.firstOrNull { isActiveCandidate(it) }
            currentActiveTalkerId = newActiveSpeaker?.attendantId
        } else {
            // maybe replace if current active talker has stopped speaking for a while and the earliest speaker has been speaking long enough and has video
            val canReplaceActiveSpeaker = currentActiveTalker?.let {
                val talkingInfo = getAttendeeState(it)
                val waitingTime = System.currentTimeMillis() - talkingInfo.talkingEndTime
                // Replace only after the current talker has been silent for at least 2000 ms since
                // talkingEndTime.
                !it.isActiveSpeaker && waitingTime >= ACTIVE_TALKER_SWAP_INTERVAL
            } ?: true

            if (canReplaceActiveSpeaker) {
                // prevent from switching to a speaker who has just started talking
                val earliestSpeakerTalkingInfo = earliestSpeaker?.let { getAttendeeState(it) }
                val earliestSpeakerTalkingTime = when (earliestSpeakerTalkingInfo) {
                    null -> 0L
                    else -> System.currentTimeMillis() - earliestSpeakerTalkingInfo.talkingStartTime
                }
                // Switches only to a speaker whose video is paged and who has talked for more than
                // 2000 ms; a null speaker is never in videoUserIds.
                if (earliestSpeaker?.attendantId?.toLongOrNull() in videoUserIds && earliestSpeakerTalkingTime > ACTIVE_TALKER_SWAP_INTERVAL) {
                    currentActiveTalkerId = earliestSpeaker?.attendantId
                }
            }
        }

        val nextActiveTalker = attendees.firstOrNull { it.attendantId == currentActiveTalkerId }
        // Only when the shown talker is silent is a successor queued; otherwise the queued id
        // stays as it was.
        if (nextActiveTalker != null && !nextActiveTalker.isActiveSpeaker) {
            // if current active talker is not speaking, queue the earliest speaker as next
            val activeTalker = findEarliestSpeaker()
            nextActiveTalkerId = activeTalker?.attendantId
        }
    }

    interface Listener {
        fun onVideoUserIdsChanged(videoUserIds: Collection<Long>)
        fun onActiveTalkerChanged(activeTalkerId: String?)
    }

    companion object {
        /**
         * Minimum time in milliseconds a talker must speak, or stay silent, before a swap.
         */
        private const val ACTIVE_TALKER_SWAP_INTERVAL = 2000L
    }
}
