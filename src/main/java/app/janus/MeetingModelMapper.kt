/*
 * Maps meeting-layer records into the app's own models: content shares become Content values with
 * a RecordingStatus and an offset numeric id, connection pause reasons become a PauseState, and an
 * end-to-end key plus a meeting id become an Argon2id hash. It also turns a failed Result into a
 * MeetingActionException, turns cumulative media counters into per-interval deltas, and converts
 * objects to another class by a Gson round trip. The injected Gson is the only held state, so the
 * methods do not depend on each other or on call order.
 */
package app.janus

import app.meeting.model.AttendeeEmoji
import app.meeting.model.Content
import app.meeting.model.ContentInfo
import app.meeting.model.ContentShareType
import app.meeting.model.ContentStatus
import app.meeting.model.CryptoKeyHash
import app.meeting.model.RecordingStatus
import app.meeting.model.Result
import app.stats.MediaStats
import app.stats.MediaStatsAudioIn
import app.stats.MediaStatsAudioOut
import app.stats.MediaStatsVideoIn
import app.stats.MediaStatsVideoOut
import app.video3.ConnectionConfiguration
import app.video3.PauseReason
import app.video3.PauseState
import com.google.gson.Gson
import com.lambdapioneer.argon2kt.Argon2Kt
import com.lambdapioneer.argon2kt.Argon2Mode
import meeting.error2.MeetingActionException
import java.math.BigInteger

/**
 * The Gson instance is used only by deserialize; every other method is a pure mapping.
 */
class MeetingModelMapper(private val gson: Gson) {

    /**
     * Builds a fresh Content that copies every field of the given one except the status, which is
     * replaced by state.
     */
    fun withStatus(content: Content, state: RecordingStatus): Content =
        Content(
            content.ownerID,
            content.ownerEmail,
            content.contentId,
            content.type,
            state
        )

    /**
     * New shares default to INITIATING unless the caller passes another status; both the id and
     * the type depend on filePlay.
     */
    fun fromContentInfo(
        info: ContentInfo,
        ownerEmail: String?,
        updatedState: RecordingStatus = RecordingStatus.INITIATING
    ): Content =
        Content(
            info.ownerId,
            ownerEmail,
            toUserId(info.ownerId, info.filePlay),
            info.type.toContentType(info.filePlay),
            updatedState
        )

    fun fromContentStatus(status: ContentStatus, ownerEmail: String?): Content =
        Content(
            status.ownerId,
            ownerEmail,
            toUserId(status.ownerId, status.filePlay),
            status.type.toContentType(status.filePlay),
            when {
                // The string state is checked before the paused flag, so a status reported as
                // running with paused set still maps to RUNNING; anything neither running nor
                // paused is STOPPED.
                status.state == "running" -> RecordingStatus.RUNNING
                status.paused -> RecordingStatus.PAUSED
                else -> RecordingStatus.STOPPED
            }
        )

    /**
     * Arguments go positionally in content, incoming, outgoing order; each flag is true when its
     * set holds USER or LOW_BANDWIDTH, and other reasons leave it false.
     */
    fun toFeatureFlags(configuration: ConnectionConfiguration): PauseState =
        PauseState(
            configuration.videoContentPauseReasons.hasUserOrLowBandwidth(),
            configuration.videoInPauseReasons.hasUserOrLowBandwidth(),
            configuration.videoOutPauseReasons.hasUserOrLowBandwidth()
        )

    private fun Set<PauseReason>.hasUserOrLowBandwidth(): Boolean =
        contains(PauseReason.USER) || contains(PauseReason.LOW_BANDWIDTH)

    private fun String.toContentType(isFilePlay: Boolean): ContentShareType? =
        when {
            // A screenshare splits on filePlay into FILESHARE or SCREENSHARE; any type string
            // other than the four matched ones gives null.
            this == "screenshare" && isFilePlay -> ContentShareType.FILESHARE
            this == "screenshare" && !isFilePlay -> ContentShareType.SCREENSHARE
            this == "video" -> ContentShareType.VIDEO
            this == "slides" -> ContentShareType.SLIDES
            else -> null
        }

    fun toUserId(ownerID: String, isFilePlay: Boolean): Long? {
        // Example: owner "42" with filePlay true gives 2000000042, and with false gives
        // 1000000042; an owner id that does not parse as a Long gives null.
        ownerID.toLongOrNull()?.let { userId ->
            // file play and other shared content are offset into separate id ranges
            return userId + if (isFilePlay) 2000000000 else 1000000000
        }
        return null
    }

    fun deriveKey(e2eeKey: String, meetingId: String?): CryptoKeyHash? =
        meetingId?.let {
            // The meeting id is the salt, so the same key derives a different hash in each
            // meeting; a null meeting id returns null without hashing.
            val hasher = with(Argon2Kt()) {
                hash(
                    mode = Argon2Mode.ARGON2_ID,
                    password = e2eeKey.toByteArray(),
                    salt = meetingId.toByteArray(),
                    tCostInIterations = 1,
                    // number of iterations to perform
                    mCostInKibibyte = 1024,
                    // amount of memory requested (KiB)
                    parallelism = 1,
                    // number of parallel threads
                    hashLengthInBytes = 24,
                )
            }
            CryptoKeyHash(hasher.encodedOutputAsString())
        }

    /**
     * Builds the exception but does not throw it; only an explicit success == false gives
     * KEY_VALIDATION, while a null Result or a success that is true or null gives UNKNOWN.
     */
    fun Result?.toValidationResult(): MeetingActionException =
        MeetingActionException(
            if (this?.success == false) {
                MeetingActionException.ActionType.KEY_VALIDATION
            } else {
                MeetingActionException.ActionType.UNKNOWN
            }
        )

    // Turns the cumulative counters of currentStats into deltas against this snapshot, never below zero.
    fun MediaStats?.mergeStats(currentStats: MediaStats): MediaStats =
        if (this == null) {
            // With no earlier snapshot there is nothing to subtract, so the current counters pass
            // through whole.
            currentStats
        } else {
            // Each current item is paired with the first earlier item of the same class, and its
            // packets, bytes and packetsLost are subtracted; for example 150 packets now against
            // 100 before gives 50, and 30 against 100 after a counter reset gives 0. Items with no
            // counterpart, or of another class, are kept as they are.
            currentStats.copy(items = currentStats.items.map { statsItem ->
                when (statsItem) {
                    is MediaStatsAudioIn -> {
                        this.items.find { it is MediaStatsAudioIn }?.let {
                            statsItem.copy(
                                packets = (statsItem.packets - (it as MediaStatsAudioIn).packets).coerceAtLeast(0L),
                                bytes = (statsItem.bytes - (it as MediaStatsAudioIn).bytes).coerceAtLeast(BigInteger.ZERO),
                                packetsLost = with(statsItem.packetsLost - (it as MediaStatsAudioIn).packetsLost) {
                                    if (this < 0) 0 else this
                                }
                            )
                        } ?: statsItem
                    }

                    is MediaStatsAudioOut -> {
                        this.items.find { it is MediaStatsAudioOut }?.let {
                            statsItem.copy(
                                packets = (statsItem.packets - (it as MediaStatsAudioOut).packets).coerceAtLeast(0L),
                                bytes = (statsItem.bytes - (it as MediaStatsAudioOut).bytes).coerceAtLeast(BigInteger.ZERO),
                                packetsLost = with(statsItem.packetsLost - (it as MediaStatsAudioOut).packetsLost) {
                                    if (this < 0) 0 else this
                                }
                            )
                        } ?: statsItem
                    }

                    is MediaStatsVideoOut -> {
                        this.items.find { it is MediaStatsVideoOut }?.let {
                            statsItem.copy(
                                packets = (statsItem.packets - (it as MediaStatsVideoOut).packets).coerceAtLeast(0L),
                                bytes = (statsItem.bytes - (it as MediaStatsVideoOut).bytes).coerceAtLeast(BigInteger.ZERO),
                                packetsLost = with(statsItem.packetsLost - (it as MediaStatsVideoOut).packetsLost) {
                                    if (this < 0) 0 else this
                                }
                            )
                        } ?: statsItem
                    }

                    is MediaStatsVideoIn -> {
                        // Incoming video can come from several attendees, so this pairing also
                        // requires the same attendeeId; the other kinds match on class alone.
                        this.items.find { it is MediaStatsVideoIn && it.attendeeId == statsItem.attendeeId }?.let {
                            statsItem.copy(
                                packets = (statsItem.packets - (it as MediaStatsVideoIn).packets).coerceAtLeast(0L),
                                bytes = (statsItem.bytes - (it as MediaStatsVideoIn).bytes).coerceAtLeast(BigInteger.ZERO),
                                packetsLost = with(statsItem.packetsLost - (it as MediaStatsVideoIn).packetsLost) {
                                    if (this < 0) 0 else this
                                }
                            )
                        } ?: statsItem
                    }

                    else -> statsItem
                }
            })
        }

    /**
     * Serializes sourceObject to JSON and parses that back as type, copying matching fields into
     * another class; any exception in either step yields null.
     */
    fun <T> deserialize(sourceObject: Any, type: Class<T>): T? =
        try {
            with(gson) { fromJson(toJson(sourceObject), type) }
        } catch (e: Exception) {
            null
        }

    /**
     * An attendee's reaction as shown to the others; with no reaction text there is nothing to
     * show, so null is returned.
     */
    fun emojiResponse(attendantId: String, screenName: String?, reaction: String?): AttendeeEmoji? =
        reaction?.let { AttendeeEmoji(attendantId, screenName, it) }
}
