/*
 * Converts meeting API responses, call states and HTTP failures into the app's meeting models and
 * errors. The conference state is derived from three inputs: janus call state, node call state and
 * session state, with a private helper for the call-state cases. Error mapping reads the HTTP
 * error body and picks a MeetingError type from the status code or the server's message text. Join
 * info gets its status and URLs derived here, and denoise levels map to and from their names
 * through one shared table.
 */
package audio

import com.necam.mobilemeetings.R
import app.settings.DenoiseSetting
import app.meeting.model2.ConnectionState
import app.meeting.model2.MeetingJoinInfo
import app.meeting.model2.MeetingStatus
import app.meeting.model2.MuteAction
import app.meeting.model2.RecordingState
import app.meeting.error.MeetingError
import app.meeting.error.MeetingErrorResponse
import app.meeting.error.MeetingException
import app.meeting.error.MeetingHostException
import java.io.IOException
import com.google.gson.Gson
import app.logging.LogManager
import app.logging.Logger
import app.meeting.model.FeatureList
import app.meeting.model.MuteState
import app.meeting.model.SessionState
import model.AttendantConnectionInfo
import model.ServerAddresses
import net.evvotec.anymeeting.AppBuildInfo
import resources.ResourcesProvider
import app.meeting4.AttendantInfo
import app.meeting4.MeetingInfo
import retrofit2.HttpException
import app.meeting2.CallState
import app.meeting.rtc.parseJsonOrNull

class MeetingMapper(
    private val gson: Gson,
    private val resourcesProvider: ResourcesProvider,
) {

    /**
     * Used only by mapConferenceState, which logs every input combination together with its
     * result.
     */
    private val logger: Logger =
        LogManager.getLogger("ApiDataMapper", "Meeting connection")

    /**
     * The match ignores case, so "Enabled" counts; null or any other text yields false.
     */
    private fun isEnabled(value: String?): Boolean = value?.equals("enabled", true) ?: false
    /**
     * STARTED maps to CONNECTED, DISCONNECTED to CLOSED and ERROR to ERROR; null and every other
     * state, IDLE included, map to CONNECTING.
     */
    private fun CallState?.mapNodeState(): ConnectionState = when (this) {
        CallState.STARTED -> ConnectionState.CONNECTED
        CallState.DISCONNECTED -> ConnectionState.CLOSED
        CallState.ERROR -> ConnectionState.ERROR
        else -> ConnectionState.CONNECTING
    }

    fun mapStats(stats: FeatureList?): RecordingState {
        val recording = isEnabled(stats?.recording)
        // Transcription needs both notes and recording enabled, so notes "enabled" with recording
        // "disabled" gives false; a null stats object leaves all three flags false.
        val transcription = stats != null &&
                isEnabled(stats.notes) &&
                isEnabled(stats.recording)
        val liveDenoise = isEnabled(stats?.denoise)

        return RecordingState(recording, transcription, liveDenoise)
    }

    /**
     * A null attendConnectionInfo still yields a ServerAddresses object, with every address null.
     */
    internal fun mapMeetingInfo(info: AttendantInfo) = AttendantConnectionInfo(
        meetingCode = info.meetingCode,
        attendantId = info.attendantId,
        attendantLoginId = info.attendantLoginId,
        isPresenter = info.isPresenter,
        attendantName = info.attendantName,
        attendantEmail = info.attendantEmail,
        attendantLocation = info.attendantLocation,
        attendantType = info.attendantType,
        token = info.token,
        attendConnectionInfo = ServerAddresses(
            webRTCGatewayServer = info.attendConnectionInfo?.webRTCGatewayServer,
            mediaServerAddress = info.attendConnectionInfo?.mediaServerAddress,
            screenSharingServerAddress = info.attendConnectionInfo?.screenSharingServerAddress,
            webServerAddress = info.attendConnectionInfo?.webServerAddress,
        )
    )

    /**
     * The checks run in a fixed order: an IDLE janus state wins over everything, then an ENDING
     * session, then a STARTED janus state consults the meeting and node states. Any other janus
     * state is mapped on its own. Example: janus STARTED, meeting RUNNING, node null gives
     * CONNECTING.
     */
    fun mapConferenceState(
        janusState: CallState?,
        nodeState: CallState?,
        meetingState: SessionState?,
    ): ConnectionState {
        val rt = if (janusState == CallState.IDLE) {
            ConnectionState.IDLE
        } else if (meetingState == SessionState.ENDING) {
            ConnectionState.ENDING
        } else if (janusState == CallState.STARTED) {
            if (meetingState == SessionState.RUNNING) {
                // In a running meeting a disconnected node counts as ERROR, where mapNodeState
                // alone would report CLOSED.
                if (nodeState != CallState.DISCONNECTED) {
                    nodeState.mapNodeState()
                } else {
                    ConnectionState.ERROR
                }
            } else {
                // Before the session runs, the session state decides, and INITIALIZING already
                // counts as CONNECTED; null or an unlisted state gives CONNECTING.
                when (meetingState) {
                    SessionState.INITIALIZING -> ConnectionState.CONNECTED
                    SessionState.ENDING -> ConnectionState.ENDING
                    SessionState.CLOSED -> ConnectionState.CLOSED
                    SessionState.ERROR -> ConnectionState.ERROR
                    else -> ConnectionState.CONNECTING
                }
            }
        } else {
            // Example: janus DISCONNECTED gives CLOSED, and a null janus state gives CONNECTING,
            // whatever the other two states are.
            janusState.mapNodeState()
        }
        logger.log("conferenceState: node: $janusState, meeting: $meetingState, janus: $nodeState -> rt = $rt")
        return rt
    }

    /**
     * A null state gives null. A phone attendee is shown under the localized caller label unless
     * nameForPhoneUser is true, and a null attendee leaves the participant name null.
     */
    fun mapParticipant(state: MuteState?, nameForPhoneUser: Boolean) = state?.let {
        val requesterName = it.requester.name
        val participantName = if (it.attendee?.isPhoneUser == true && !nameForPhoneUser) {
            resourcesProvider.getString(R.string.phone_caller_name)
        } else {
            it.attendee?.name
        }
        val action = it.action
        MuteAction(requesterName, participantName, action)
    }

    /**
     * Reading the error body can throw IOException, which propagates to the caller.
     */
    @Throws(IOException::class)
    fun mapHttpError(e: HttpException): Exception {
        // Without an HTTP response the original exception is returned unchanged.
        val response = e.response() ?: return e
        val body = response.errorBody()
        // A missing or unparsable body leaves json null and maps to SERVER_ERROR.
        val json = body?.string()?.let { parseJsonOrNull(it) }
            ?: return MeetingException(MeetingError(MeetingError.MeetingErrorType.SERVER_ERROR, null), response)
        // The parsed JSON is serialized again and read into MeetingErrorResponse. Only its message
        // is used, and for NOT_HOSTING also data.name.
        val responseError: MeetingErrorResponse = gson.fromJson(
            json.toString(),
            MeetingErrorResponse::class.java
        )
        // Matching is on the exact message text. The no-active-meeting message carries the name
        // from data as detail, messages listed in MeetingException.MESSAGES become NOT_FOUND, and
        // anything else becomes SERVER_ERROR.
        val error = when (responseError.message) {
            "There is no active meeting for the given event key" -> MeetingError(
                MeetingError.MeetingErrorType.NOT_HOSTING,
                responseError.data.name
            )
            "There is no event associated with the given event key" -> MeetingError(MeetingError.MeetingErrorType.WRONG_MEETING_URL, null)
            "The meeting associated with this meeting access code not found" -> MeetingError(
                MeetingError.MeetingErrorType.WRONG_MEETING_CODE, null
            )
            in MeetingException.MESSAGES -> MeetingError(MeetingError.MeetingErrorType.NOT_FOUND, null)
            else -> MeetingError(MeetingError.MeetingErrorType.SERVER_ERROR, null)
        }
        return MeetingException(error, response)
    }

    /**
     * The result is a MeetingHostException, not the MeetingException that mapHttpError returns.
     * The checks run in order: 401, then 302, then the body text. A 404 whose body is exactly "No
     * active meeting found" gives NOT_FOUND, and a 500 with other text gives SERVER_ERROR.
     */
    fun mapServerError(e: HttpException): Exception {
        val response = e.response() ?: return e
        val body = response.errorBody()
        // A null body becomes the text "null", which matches no message and falls through to
        // SERVER_ERROR.
        val rawMessage = body?.string().toString()

        val errorType = when {
            // 401 - The user must be authenticated before performing the operation
            response.code() == 401 -> MeetingError(MeetingError.MeetingErrorType.NOT_AUTHORIZED, null)
            response.code() == 302 -> MeetingError(MeetingError.MeetingErrorType.ALREADY_STARTED, null)
            rawMessage == "No active meeting found" -> MeetingError(MeetingError.MeetingErrorType.NOT_FOUND, null)
            else -> MeetingError(MeetingError.MeetingErrorType.SERVER_ERROR, null)
        }

        return MeetingHostException(errorType, response)
    }

    /**
     * Any response maps to a SERVER_ERROR host exception, whatever its status.
     */
    fun mapGenericError(e: HttpException): Exception {
        val response = e.response()
        return if (response == null) {
            e
        } else {
            MeetingHostException(
                MeetingError(MeetingError.MeetingErrorType.SERVER_ERROR, null),
                response
            )
        }
    }

    internal fun mapMeeting(meetingInfo: MeetingInfo): MeetingJoinInfo = MeetingJoinInfo(
        status = when {
            meetingInfo.locked -> MeetingStatus.LOCKED
            !meetingInfo.meetingStarted -> MeetingStatus.NOT_STARTED
            meetingInfo.sessionStatusID == 2 -> MeetingStatus.ACTIVE
            meetingInfo.sessionStatusID == 3 -> MeetingStatus.COMPLETED
            meetingInfo.sessionStatusID == 4 -> MeetingStatus.ARCHIVED
            else -> MeetingStatus.NONE
        },
        meetingServerUrl = meetingInfo.meetingServerURI?.let {
            // A URI already containing "://" is kept as is; a bare host gets an https scheme
            // prefixed.
            if (it.contains("://")) it else "https://$it"
        },
        attendeeLoginUrl = meetingInfo.attendeeLoginUrl
                ?: buildUrl(meetingInfo.meetingCode),
        meetingCode = meetingInfo.meetingCode,
        hostDisplayName = meetingInfo.hostDisplayName,
        title = meetingInfo.title,
        phoneNumberFree = null,
        phoneNumberToll = null,
        presenterPIN = null,
        attendeePIN = null,
        isSfuMeeting = meetingInfo.sfuEnabled && meetingInfo.meetingType != 3,
        isLocked = meetingInfo.locked,
        allowJoinRequests = meetingInfo.allowJoinRequests,
        requiresPassword = meetingInfo.requiresPassword,
    )

    /**
     * A null entity stays null, and a null url falls back to a URL built from the entity's meeting
     * code.
     */
    fun withUrl(entity: MeetingJoinInfo?, url: String?): MeetingJoinInfo? =
        entity?.copy(attendeeLoginUrl = url ?: buildUrl(entity.meetingCode))

    private fun buildUrl(meetingCode: String?) =
        "${AppBuildInfo.attendeeBaseUrl()}/$meetingCode"

    /**
     * This does a reverse lookup through LEVEL_NAMES. Null gives MEDIUM and "high" gives HIGH. Any
     * unknown text, including a different case such as "High", gives EXPERIMENTAL.
     */
    fun mapToLevel(value: String?): DenoiseSetting =
        if (value == null) {
            DenoiseSetting.MEDIUM
        } else {
            LEVEL_NAMES.filterValues { it == value }.keys.firstOrNull() ?: DenoiseSetting.EXPERIMENTAL
        }

    /**
     * Levels missing from the table, such as EXPERIMENTAL, give null.
     */
    fun getLevelName(level: DenoiseSetting): String? {
        return LEVEL_NAMES[level]
    }

    companion object {
        /**
         * One table serves both directions, and the names are distinct, so the reverse lookup
         * finds at most one level.
         */
        private val LEVEL_NAMES: Map<DenoiseSetting, String> = mapOf(
            DenoiseSetting.OFF to "off",
            DenoiseSetting.LOW to "low",
            DenoiseSetting.MEDIUM to "medium",
            DenoiseSetting.HIGH to "high",
        )
    }
}
