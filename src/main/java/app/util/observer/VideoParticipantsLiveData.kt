/*
 * Merges incoming video connection data with a list of id pages into one ordered collection of
 * video tiles. It observes both sources. Each handler stores its latest input in a field, then
 * rebuilds the whole value from both fields plus the current attendee list.
 */
package app.util.observer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.model2.VideoData
import audio.ParticipantMapper
import app.call.model.ConnectionInfo
import app.janus.model.ConnectionState
import model.Attendee

class VideoParticipantsLiveData(
    private val userId: Int,
    private val mapper: ParticipantMapper,
    private val attendeeList: LiveData<Collection<Attendee>>,
    videoInData: LiveData<List<ConnectionInfo>>,
    videoPages: LiveData<List<List<@JvmSuppressWildcards Long>>>,
) : MediatorLiveData<Collection<VideoData>>() {
    private var participants: Collection<VideoData> = ArrayList()
    private var videoPageIds: Collection<@JvmSuppressWildcards Long> = ArrayList()

    /**
     * attendeeList is not added as a source, so a change to it alone does not emit a new value.
     */
    init {
        addSource(videoInData) { onVideoInDataChanged(it) }
        addSource(videoPages) { onVideoPagesChanged(it) }
    }

    /**
     * Output keeps the page's id order; ids matching neither a participant nor an attendee are
     * dropped, and a null attendee list yields no placeholders.
     */
    fun rebuildParticipants() {
        // Ids without video data fall back to a placeholder built from the attendee list
        value = videoPageIds.mapNotNull { id ->
            participants.firstOrNull { it.attendeeId == id }
                ?: attendeeList.value?.firstOrNull { it.attendantId == id.toString() }?.let {
                    VideoData(
                        attendeeId = id,
                        attendeeName = it.displayName.orEmpty(),
                        avatarUrl = it.avatarUrl.orEmpty(),
                        videoFeedId = null,
                        isOutgoing = false,
                        videoSink = null,
                        isConnected = false,
                        isCameraSwitching = false,
                        isEnabled = false,
                        state = ConnectionState.DISPOSED,
                        frameSize = null,
                        isFrontFacing = null,
                    )
                }
        }
    }

    fun onVideoPagesChanged(videoPages: List<List<Long>>) {
        // This selects the inner list at index userId: with pages [[1,2],[3]] and userId 1, the
        // ids are [3]; an out-of-range index gives an empty result.
        videoPageIds = videoPages.getOrNull(userId) ?: ArrayList()
        rebuildParticipants()
    }

    fun onVideoInDataChanged(videoData: List<ConnectionInfo>) {
        participants = mapper.mapParticipants(
            videoData,
            attendeeList.value,
        )
        rebuildParticipants()
    }
}
