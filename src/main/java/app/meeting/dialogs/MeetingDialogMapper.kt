/*
 * Turns meeting state, settings enums, user info, errors and media statistics into display-ready
 * strings, option lists and AlertMessage dialog descriptions, resolving all text through the
 * ResourcesProvider and the application Context. The quality and denoise pickers work by round
 * trip: a label list is shown, the picked index comes back, and the same ordering (qualityValues
 * or selectableLevels) turns it back into a value, so labels and index lookups must come from the
 * same source. Error mapping has three entry points: connectErrorDialog handles a few types and
 * delegates the rest to errorDialog, and joinErrorDialog has its own table with a generic
 * fallback. errorDialog returns null for types covered elsewhere, such as passwordErrorState for
 * the two secured-meeting types and noInternetMessage for NO_INTERNET. The only state is two
 * arrays filled at construction; dialogs that need a reply carry a fixed id so the result handler
 * can tell them apart.
 */
package app.meeting.dialogs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.PhoneNumberUtils
import android.text.format.Formatter
import androidx.core.os.bundleOf
import app.attendee.AttendeeItem
import audio.AudioDevice
import audio.AudioDeviceType
import app.auth.UserInfo
import app.video.codec.CodecType
import app.dialog.AlertMessage
import app.dialog.MeetingJoinData
import app.dialog.PasswordDialogData
import app.email.domain.isPackageInstalled
import app.media.MediaOption
import app.meeting.error.MeetingError
import model.Attendee
import app.meeting.model2.MeetingJoinInfo
import app.meeting.model.VideoQuality
import app.meeting.video2.VideoData
import resources.ResourcesProvider
import app.settings.DenoiseSetting
import app.stats.MediaStats
import app.stats.MediaStatsAudioIn
import app.stats.MediaStatsAudioOut
import app.stats.MediaStatsVideoIn
import app.stats.MediaStatsVideoOut
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.AppBuildInfo
import java.math.BigInteger
import kotlin.math.min

class MeetingDialogMapper(
    private val appContext: Context,
    private val resourcesProvider: ResourcesProvider,
) {
    /**
     * The order of CodecType constants defines picker positions: index i in qualityNames,
     * qualityToIndex and indexToQuality always means qualityValues[i].
     */
    private val qualityValues = CodecType.values()
    /**
     * Localized labels read once when the mapper is built and reused by every call; they are
     * indexed by VideoQuality ordinal, not by CodecType, so they are a separate list from
     * qualityValues.
     */
    private val qualityOptions = resourcesProvider.getStringArray(R.array.dialog_video_quality_list)

    /**
     * Hands out a new List built from the array, so callers cannot write into qualityOptions.
     */
    fun qualityOptionList(): List<String> {
        return qualityOptions.toList()
    }

    /**
     * Uses the enum ordinal as the array index; an ordinal past the end falls back to the first
     * label, e.g. ordinal 4 with three labels gives label 0.
     */
    fun qualityName(quality: VideoQuality): String {
        return qualityOptions.getOrElse(quality.ordinal) { qualityOptions[0] }
    }

    /**
     * Null stays null; indexOf gives -1 for a value not in qualityValues.
     */
    fun qualityToIndex(quality: CodecType?): Int? {
        return quality?.let { qualityValues.indexOf(it) }
    }

    /**
     * An index outside qualityValues gives null instead of throwing, as does a null index.
     */
    fun indexToQuality(index: Int?): CodecType? {
        return index?.let { qualityValues.getOrNull(it) }
    }

    /**
     * Raw enum constant names, not localized text, in the same order used by qualityToIndex and
     * indexToQuality.
     */
    fun qualityNames(): List<String> {
        return qualityValues.map { it.name }
    }

    /**
     * EXPERIMENTAL is offered only when it is already the current setting, so the list length
     * depends on current; an index only means something against a list built from the same current
     * value.
     */
    private fun selectableLevels(current: DenoiseSetting?): List<DenoiseSetting> {
        return if (current == DenoiseSetting.EXPERIMENTAL) {
            DenoiseSetting.values().toList()
        } else {
            DenoiseSetting.values().filter { it != DenoiseSetting.EXPERIMENTAL }
        }
    }

    /**
     * The when is exhaustive over DenoiseSetting, so a new constant will not compile until it gets
     * a label here.
     */
    private fun denoiseLabel(level: DenoiseSetting): String {
        val resId = when (level) {
            DenoiseSetting.EXPERIMENTAL -> R.string.settings_denoise_experimental
            DenoiseSetting.HIGH -> R.string.settings_denoise_high
            DenoiseSetting.MEDIUM -> R.string.settings_denoise_medium
            DenoiseSetting.LOW -> R.string.settings_denoise_low
            DenoiseSetting.OFF -> R.string.settings_denoise_off
        }
        return getString(resId)
    }

    /**
     * MEDIUM is marked as the default by passing its plain label as the argument of the
     * settings_denoise_default format string; every other level shows its label alone.
     */
    fun denoiseLevelText(level: DenoiseSetting): String {
        val label = denoiseLabel(level)
        return if (level == DenoiseSetting.MEDIUM) {
            resourcesProvider.getString(R.string.settings_denoise_default, label)
        } else {
            label
        }
    }

    /**
     * The list is built from the level itself, so EXPERIMENTAL finds its own position; a null
     * level gives null rather than an index.
     */
    fun levelIndex(level: DenoiseSetting?): Int? {
        return level?.let { selectableLevels(it).indexOf(it) }
    }

    /**
     * A null or non-experimental level yields labels without EXPERIMENTAL; pass the same value as
     * to levelAtIndex so positions line up.
     */
    fun levelLabels(level: DenoiseSetting?): List<String> {
        return selectableLevels(level).map { denoiseLabel(it) }
    }

    /**
     * current must be the value used for levelLabels, or the index can point at a different level
     * than the label the user tapped.
     */
    fun levelAtIndex(current: DenoiseSetting?, index: Int?): DenoiseSetting? {
        return index?.let { selectableLevels(current).getOrNull(it) }
    }

    /**
     * A null info or host name formats the host line with an empty name.
     */
    fun hostNameText(info: MeetingJoinInfo?): String {
        return resourcesProvider.getString(R.string.settings_host_name, info?.hostDisplayName.orEmpty())
    }

    /**
     * The toll-free number wins whenever it is non-null, even if empty; the toll number is used
     * only when it is null, and neither gives an empty phone.
     */
    fun phoneInfoText(userInfo: UserInfo?): String {
        val phone = userInfo?.numberFree ?: userInfo?.numberToll.orEmpty()
        return resourcesProvider.getString(
            R.string.profile_phone_info,
            phone,
            userInfo?.presenterPIN.orEmpty()
        )
    }

    /**
     * Builds a dialer string of number, two commas (dial pauses), trimmed PIN and '#', e.g. number
     * 5551234 and PIN " 987 " give "5551234,,987#"; no numbers and no PIN give ",,#", and a null
     * user gives null.
     */
    fun dialInString(userInfo: UserInfo?): String? {
        return userInfo?.let {
            ("${(it.numberFree ?: it.numberToll).orEmpty()},,")
                .plus(it.presenterPIN?.trim().orEmpty())
                .plus('#')
        }
    }

    /**
     * Runs with userInfo as receiver; the URL is the host from AppBuildInfo joined to shortcutURL
     * with a slash, and the phone follows the free-before-toll rule of phoneInfoText.
     */
    fun shareLink(userInfo: UserInfo?): String? {
        return userInfo?.run {
            val actualHost = AppBuildInfo.AnalyticsHolder.getHost()
            val meetingUrl = actualHost + "/" + userInfo.shortcutURL
            meetingShareText(
                meetingUrl,
                numberFree ?: numberToll,
                presenterPIN,
            )
        }
    }

    /**
     * The share format gets five arguments: raw url, raw phone, raw PIN, a normalized phone and a
     * compact PIN. normalizeNumber drops formatting, so "+1 (555) 123" becomes "+1555123", and a
     * PIN of " 12 34 " becomes "1234". A null phone or PIN shows as empty in its raw slot.
     */
    fun meetingShareText(
        url: String,
        phone: String?,
        pin: String?,
    ): String {
        return resourcesProvider.getString(
            R.string.meeting_share_text,
            url,
            phone.orEmpty(),
            pin.orEmpty(),
            PhoneNumberUtils.normalizeNumber(phone),
            pin?.trim()?.replace(" ", "").orEmpty()
        )
    }

    /**
     * Same text as shareLink but built from join info, using the attendee login URL and attendee
     * PIN; a null info gives null.
     */
    fun meetingShareTextFor(info: MeetingJoinInfo?): String? {
        return info?.run {
            meetingShareText(
                attendeeLoginUrl,
                phoneNumberFree ?: phoneNumberToll,
                attendeePIN
            )
        }
    }

    /**
     * The fixed id lets the result handler tell this enable-video confirmation from other dialogs.
     */
    fun enableVideoDialog(): AlertMessage {
        return AlertMessage(
            resourcesProvider,
            id = "dialog_video_and_camera_enable",
            title = R.string.dialog_enable_outgoing_video_title,
            message = R.string.dialog_enable_outgoing_video_message,
            acceptButton = R.string.dialog_enable_video_button,
            cancelButton = android.R.string.cancel
        )
    }

    /**
     * Three types get a single-message dialog here; every other type goes through errorDialog, so
     * this can return null for the types that errorDialog leaves to other paths.
     */
    fun connectErrorDialog(error: MeetingError): AlertMessage? {
        return when (error.type) {
            MeetingError.MeetingErrorType.EMAIL_LOGGED_IN -> AlertMessage(resourcesProvider, R.string.error_email_logged_in)
            MeetingError.MeetingErrorType.EMAIL_INVALID -> AlertMessage(resourcesProvider, R.string.validation_email_invalid)
            MeetingError.MeetingErrorType.NOT_FOUND -> AlertMessage(resourcesProvider, R.string.error_meeting_not_found)
            else -> errorDialog(error)
        }
    }

    /**
     * Types not listed here, including NOT_FOUND, KICKED or LOCKED, do not reach errorDialog and
     * get the generic unknown-error message.
     */
    fun joinErrorDialog(error: MeetingError): AlertMessage? {
        return when (error.type) {
            // NOT_STARTED and NOT_HOSTING return null, which means no dialog is shown for them during join.
            MeetingError.MeetingErrorType.NOT_STARTED, MeetingError.MeetingErrorType.NOT_HOSTING -> null
            MeetingError.MeetingErrorType.EMAIL_LOGGED_IN -> AlertMessage(
                resourcesProvider,
                R.string.profile_error_already_logged_in
            )
            MeetingError.MeetingErrorType.ALREADY_STARTED -> AlertMessage(
                resourcesProvider,
                R.string.error_already_started
            )
            MeetingError.MeetingErrorType.HOST_FINISHED_MEETING -> AlertMessage(
                resourcesProvider,
                title = R.string.error_meeting_finished_by_host_title,
                message = R.string.error_meeting_finished_by_host_message
            )
            // A join that requires an update shows the "start in the other app" dialog, not the
            // MCU_MEETING dialog from errorDialog.
            MeetingError.MeetingErrorType.MCU_MEETING -> startOldAppDialog()
            MeetingError.MeetingErrorType.FULL -> AlertMessage(
                resourcesProvider,
                title = R.string.error_meeting_full_title,
                message = R.string.error_meeting_full_message,
            )
            else -> AlertMessage(resourcesProvider, R.string.error_unknown)
        }
    }

    /**
     * The null group is shown by other means: passwordErrorState covers SECURED_MEETING and
     * SECURED_MEETING_PASSWORD_INVALID, noInternetMessage covers NO_INTERNET, and callers such as
     * joinErrorDialog give NOT_STARTED and EMAIL_LOGGED_IN their own handling.
     */
    fun errorDialog(error: MeetingError): AlertMessage? {
        return when (error.type) {
            MeetingError.MeetingErrorType.NOT_STARTED,
            MeetingError.MeetingErrorType.EMAIL_LOGGED_IN,
            MeetingError.MeetingErrorType.NOT_FOUND,
            MeetingError.MeetingErrorType.SECURED_MEETING,
            MeetingError.MeetingErrorType.NOT_AUTHORIZED,
            MeetingError.MeetingErrorType.NO_INTERNET,
            MeetingError.MeetingErrorType.SECURED_MEETING_PASSWORD_INVALID -> null
            MeetingError.MeetingErrorType.WRONG_MEETING_URL -> AlertMessage(
                resourcesProvider,
                title = R.string.error_meeting_wrong_meeting_url_title,
                message = R.string.error_meeting_wrong_meeting_url_desc,
            )
            MeetingError.MeetingErrorType.WRONG_MEETING_CODE -> AlertMessage(
                resourcesProvider,
                title = R.string.error_meeting_wrong_meeting_code_title,
                message = R.string.error_meeting_wrong_meeting_code_desc,
            )
            MeetingError.MeetingErrorType.COMPLETED -> AlertMessage(
                resourcesProvider,
                R.string.error_meeting_completed
            )
            MeetingError.MeetingErrorType.ARCHIVED -> AlertMessage(
                resourcesProvider,
                R.string.error_meeting_archived
            )
            // The id is the enum name, so it matches startOldAppDialog's fixed "MCU_MEETING" tag.
            // The accept label depends on whether the other package is installed at the moment the
            // dialog is built, and error.message rides along under "string_arg".
            MeetingError.MeetingErrorType.MCU_MEETING -> AlertMessage(
                resourcesProvider,
                id = error.type.name,
                literalMessage = resourcesProvider.getString(
                    R.string.error_join_old_app_message,
                    getString(R.string.old_app_name)
                ),
                title = R.string.error_old_app_title,
                acceptButton = if (appContext.isPackageInstalled("com.necam.mobilewebinars")) R.string.error_old_app_accept_open else R.string.error_old_app_accept_install,
                cancelButton = android.R.string.cancel,
                data = bundleOf("string_arg" to error.message)
            )
            MeetingError.MeetingErrorType.FULL -> AlertMessage(
                resourcesProvider,
                title = R.string.error_meeting_full_title,
                message = R.string.error_meeting_full_message,
            )
            MeetingError.MeetingErrorType.KICKED -> AlertMessage(
                resourcesProvider,
                R.string.error_kicked_by_host
            )
            MeetingError.MeetingErrorType.HOST_FINISHED_MEETING -> AlertMessage(
                resourcesProvider,
                title = R.string.error_meeting_finished_by_host_title,
                message = R.string.error_meeting_finished_by_host_message
            )
            // This uses the same tag and "string_arg" convention as MCU_MEETING, so the
            // handler can use the error message when the user chooses to enter the meeting.
            MeetingError.MeetingErrorType.STARTING_SECOND_MEETING -> AlertMessage(
                resourcesProvider,
                id = error.type.name,
                title = R.string.error_meeting_in_progress_title,
                message = R.string.error_meeting_in_progress_message,
                acceptButton = R.string.error_button_enter_meeting,
                cancelButton = android.R.string.cancel,
                data = bundleOf("string_arg" to error.message)
            )
            MeetingError.MeetingErrorType.LOCKED -> AlertMessage(
                resourcesProvider,
                title = R.string.error_meeting_locked_title,
                message = R.string.error_meeting_locked_message,
            )
            MeetingError.MeetingErrorType.SECURED_MEETING_URL_INVALID -> AlertMessage(
                resourcesProvider,
                R.string.error_meeting_secured_wrong_url
            )
            else -> AlertMessage(resourcesProvider, R.string.error_unknown)
        }
    }

    /**
     * Uses its own title and text resources, separate from the error_unknown message used by the
     * fallback branches above.
     */
    fun unknownErrorDialog(): AlertMessage = AlertMessage(
        resourcesProvider,
        title = R.string.dialog_unknown_error_title,
        message = R.string.dialog_unknown_error_text
    )

    /**
     * The fixed tag "MCU_MEETING" identifies this dialog's result. Unlike errorDialog's MCU_MEETING
     * dialog, it carries no args.
     */
    fun startOldAppDialog(): AlertMessage {
        // The installed-package check runs each time this is called, so the accept label reflects
        // the state when the dialog is built.
        return AlertMessage(
            resourcesProvider,
            id = "MCU_MEETING",
            literalMessage = resourcesProvider.getString(
                R.string.error_start_old_app_message,
                getString(R.string.old_app_name)
            ),
            title = R.string.error_start_old_app_title,
            acceptButton = if (appContext.isPackageInstalled("com.necam.mobilewebinars")) R.string.error_old_app_accept_open else R.string.error_old_app_accept_install,
            cancelButton = android.R.string.cancel
        )
    }

    /**
     * The host gets three buttons with roles moved: accept is End, neutral is Cancel and the
     * cancel button is Leave, so the handler must read a negative result as leaving, not as
     * dismissal.
     */
    fun leaveMeetingDialog(isHost: Boolean): AlertMessage {
        return if (isHost) {
            AlertMessage(
                resourcesProvider,
                id = "dialog_leave_meeting_host",
                title = R.string.leave_meeting,
                message = R.string.leave_end_confirmation_message,
                acceptButton = R.string.label_end,
                neutralButton = R.string.label_cancel,
                cancelButton = R.string.label_leave,
                style = R.style.AlertDialogCustom_RedPositiveButton
            )
        } else {
            // A non-host has only Leave or Cancel; the id differs from the host variant so each
            // reply is handled on its own.
            AlertMessage(
                resourcesProvider,
                id = "dialog_leave_meeting",
                title = R.string.leave_meeting,
                message = R.string.leave_confirmation_message,
                acceptButton = R.string.label_leave,
                cancelButton = R.string.label_cancel,
            )
        }
    }

    /**
     * Accept means ending the meeting for everyone; the red positive style from the host leave
     * dialog is used here too.
     */
    fun endMeetingDialog(): AlertMessage {
        return AlertMessage(
            resourcesProvider,
            id = "dialog_end_meeting_host_re_confirm",
            title = R.string.end_meeting,
            message = R.string.end_meeting_host_re_confirmation_message,
            acceptButton = R.string.label_end_for_all,
            cancelButton = R.string.label_cancel,
            style = R.style.AlertDialogCustom_RedPositiveButton,
        )
    }

    /**
     * Message-only confirmation with no title; the id identifies a stop-recording reply.
     */
    fun stopRecordingDialog(): AlertMessage {
        return AlertMessage(
            resourcesProvider,
            id = "dialog_stop_recording_confirmation",
            message = R.string.dialog_stop_recoding_message,
            acceptButton = R.string.dialog_button_stop,
            cancelButton = android.R.string.cancel,
        )
    }

    /**
     * Confirms muting every attendee; only an accept reply under this id should trigger it.
     */
    fun muteAllDialog(): AlertMessage {
        return AlertMessage(
            resourcesProvider,
            id = "dialog_mute_all_confirmation",
            title = R.string.confirmation_mute_all_title,
            message = R.string.confirmation_mute_all_text,
            acceptButton = R.string.confirmation_button_mute_all,
            cancelButton = R.string.button_cancel,
        )
    }

    /**
     * Like the next two dialogs, this has no id and a single OK button, so it only informs and
     * carries no result the caller needs to tell apart.
     */
    fun lowBandwidthDialog(): AlertMessage {
        return AlertMessage(
            resourcesProvider,
            title = R.string.low_bandwidth_dialog_title,
            message = R.string.low_bandwidth_dialog_text,
            acceptButton = R.string.ok,
        )
    }

    fun muteWithEchoDialog(): AlertMessage {
        return AlertMessage(
            resourcesProvider,
            title = R.string.dialog_muted_with_echo_title,
            message = R.string.dialog_muted_with_echo_text,
            acceptButton = R.string.ok,
        )
    }

    fun bandwidthGridDisabledDialog(): AlertMessage {
        return AlertMessage(
            resourcesProvider,
            title = R.string.dialog_bandwidth_grid_disabled_title,
            message = R.string.dialog_bandwidth_grid_disabled_subtitle,
            acceptButton = android.R.string.ok,
        )
    }

    /**
     * Always returns exactly one option, whose label is button_audio formatted with the current
     * route name; any device type other than Bluetooth, headphones or handset is shown as speaker.
     */
    fun audioRouteItems(device: AudioDevice): List<MediaOption> {
        return mutableListOf(
            MediaOption(
                R.drawable.ic_audio,
                resourcesProvider.getString(
                    R.string.button_audio, when (device.type) {
                        AudioDeviceType.BLUETOOTH -> getString(R.string.dialog_switch_device_bluetooth)
                        AudioDeviceType.HEADPHONES -> getString(R.string.dialog_switch_device_headphones)
                        AudioDeviceType.HANDSET -> getString(R.string.dialog_switch_device_handset)
                        else -> getString(R.string.dialog_switch_device_speaker)
                    }
                )
            )
        )
    }

    /**
     * Builds a multi-line debug report; a null stats or empty item list gives "". Only the first
     * audio-in, audio-out and video-out entries are used, but every video-in entry gets its own
     * line, and each line ends with a newline.
     */
    @Suppress("MagicNumber")
    fun statisticsReport(stats: MediaStats?): String {
        var text = ""
        if (stats?.items?.isNotEmpty() == true) {
            val builder = StringBuilder()
            val audioRX = stats.items.filterIsInstance<MediaStatsAudioIn>().firstOrNull()
            audioRX?.run {
                builder.append("Auido RX ${codec} ${formatBitrate(bitrate)} ${formatByteCount(bytes)} lost($packetsLost) jitter($jitter) delay($jitterBufferDelay)")
                builder.append('\n')
            }
            val audioTX = stats.items.filterIsInstance<MediaStatsAudioOut>().firstOrNull()
            audioTX?.run {
                builder.append("Auido TX ${codec} ${formatBitrate(bitrate)} ${formatByteCount(bytes)} lost($packetsLost) retransmitted($packetsRetransmitted) count($packets) delay($rttDelay)")
                builder.append('\n')
            }
            val videoTX = stats.items.filterIsInstance<MediaStatsVideoOut>().firstOrNull()
            videoTX?.run {
                // A non-simulcast stream leaves sc empty, which leaves two spaces between codec
                // and bitrate.
                val sc = if (simulcastFlag) "sc" else ""
                builder.append("Video TX ${codec} $sc ${formatBitrate(bitrate)} of ${formatBitrate(bitrateDesired)} ${formatByteCount(bytes)} fps($frameRate) ${frameWidth}x$frameHeight lost($packetsLost) delay($rttDelay) qualityLimitationReason=$qualityLimitationReason")
                builder.append('\n')
            }
            val videoRX = stats.items.filterIsInstance<MediaStatsVideoIn>()
            videoRX.forEach {
                // Keeps at most the first 10 characters of the name, e.g. "Conference Room B"
                // becomes "Conference"; shorter names are used whole.
                val sender = it.displayname.substring(0, min(10, it.displayname.length))
                builder.append("$sender ${it.codec} ${it.simulcast} ${formatBitrate(it.bitrate)} ${formatByteCount(it.bytes)} fps(${it.frameRate}) ${it.frameWidth}x${it.frameHeight} lost(${it.packetsLost})")
                builder.append('\n')
            }
            text = builder.toString()
        }
        return text
    }

    /**
     * SECURED_MEETING opens the password prompt with no error; an invalid password adds the
     * wrong-password message; any other type gives null so the caller shows no password dialog.
     */
    fun passwordErrorState(error: MeetingError, joinData: MeetingJoinData?): PasswordDialogData? {
        return when (error.type) {
            MeetingError.MeetingErrorType.SECURED_MEETING -> errorState(null, joinData)
            MeetingError.MeetingErrorType.SECURED_MEETING_PASSWORD_INVALID -> errorState(R.string.dialog_error_wrong_password, joinData)
            else -> null
        }
    }

    /**
     * The stored password is put back in the field only when there is an error and isPasswordHash
     * is explicitly false; a hashed value, a null flag or null joinData leaves the field empty.
     */
    fun errorState(error: Int?, joinData: MeetingJoinData?): PasswordDialogData {
        return PasswordDialogData(
            if (error != null && joinData?.isPasswordHash == false) joinData.password else null,
            error
        )
    }

    /**
     * Only NO_INTERNET yields text, which pairs with errorDialog returning null for that type.
     */
    fun noInternetMessage(error: MeetingError): String? {
        return if (error.type == MeetingError.MeetingErrorType.NO_INTERNET) {
            getString(R.string.error_no_internet)
        } else {
            null
        }
    }

    /**
     * The count is appended only when positive, e.g. size 3 gives the title followed by " (3)",
     * while 0 gives the bare title.
     */
    fun attendeesTitle(size: Int): String {
        return if (size > 0) {
            "${resourcesProvider.getPlainString(R.string.screen_meeting_attendees)} ($size)"
        } else {
            resourcesProvider.getPlainString(R.string.screen_meeting_attendees)
        }
    }

    /**
     * Field-for-field copy from the model2 VideoData into the video2 VideoData; a null input gives
     * null.
     */
    fun toSessionInfo(info: app.meeting.model2.VideoData?): VideoData? {
        return info?.let {
            VideoData(
                id = it.attendeeId,
                attendeeName = it.attendeeName,
                avatarUrl = it.avatarUrl,
                isOutgoing = it.isOutgoing,
                videoSync = it.videoSink,
                isConnected = it.isConnected,
                isCameraSwitching = it.isCameraSwitching,
                frameSize = it.frameSize,
                isFrontFacing = it.isFrontFacing,
            )
        }
    }

    /**
     * Public pass-through to the ResourcesProvider, used inside this class and open to callers
     * that format their own text.
     */
    fun getString(
        resId: Int,
        vararg formatArgs: Any?,
    ): String {
        return resourcesProvider.getString(resId, *formatArgs)
    }

    /**
     * Byte counts come as BigInteger and are converted with toLong before the platform short-size
     * formatter is used.
     */
    private fun formatByteCount(value: BigInteger) = Formatter.formatShortFileSize(appContext, value.toLong())

    /**
     * Bitrate input is treated as kilo-units: it is multiplied by 1024 in Long math and shown as a
     * size with "/s", e.g. 300 becomes 307200 before formatting.
     */
    @Suppress("MagicNumber")
    private fun formatBitrate(value: Int) = Formatter.formatShortFileSize(appContext, (value * 1024L)) + "/s"

    /**
     * Reads the capabilities of the active network only; no active network or missing capabilities
     * gives false, and true means that network uses a Wi-Fi transport.
     */
    fun isWifiConnected(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /**
     * The display name falls back to email and then to attendantId, and any attendee type other
     * than ATTENDEE is flagged as host; a null attendee gives null.
     */
    fun participantItem(attendee: Attendee?, currentUserId: String?): AttendeeItem? {
        return attendee?.run {
            AttendeeItem(
                id = attendantId,
                name = displayName ?: email ?: attendantId,
                email = email,
                avatar = avatarUrl,
                isAudioMuted = isAudioMuted,
                isVideoMuted = isVideoMuted,
                isSharingScreen = currentUserId != null && attendantId == currentUserId,
                isTalking = isTalking,
                isHost = attendeeType != Attendee.AttendeeType.ATTENDEE,
                isCurrentUser = isCurrentUser,
                isPhoneUser = isPhoneUser,
                isConnected = isConnected,
            )
        }
    }
}
