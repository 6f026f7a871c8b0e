/*
 * Implements many LiveData observers with one class. Each constructor stores the object to notify
 * along with an integer tag. onChanged switches on that tag, casts the target and the incoming
 * value to the types the tag implies, then forwards the value or acts on it. Tags are never
 * checked against the value at runtime, so each source must emit the type its case casts to. Some
 * cases only call a method on the target; others write the target's value or its fragment views
 * directly.
 */
package app.util.observer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import app.attendee.AttendeeItem
import app.ui.viewmodel.CalendarTitleLiveData
import call.audio.CallAudioRouter
import app.chat.ChatRecipientLiveData
import com.google.android.material.chip.ChipGroup
import com.necam.mobilemeetings.R
import meetingstate.CombinedLiveData
import app.call.model.ConnectionInfo
import audio.AudioDevice
import emoji.EmojiReactionLiveData
import app.meeting.error.MeetingError
import app.util.event.ActiveGatedLiveData
import app.util.event.Event
import app.feedback.domain.FeedbackType
import app.attendees.filter.AttendeeListLiveData
import kotlin.system.exitProcess
import app.main.update.MainActivityViewModel
import kotlin.jvm.internal.DefaultConstructorMarker
import app.domain.meeting.MeetingInteractor2
import net.evvotec.anymeeting.ui.MainActivity
import net.evvotec.anymeeting.ui.features.accountmanager.AccountManagerLoginActivity
import net.evvotec.anymeeting.ui.features.debugsettings.DebugSettingsFragment
import net.evvotec.anymeeting.ui.features.meeting.chat.features.privatechat.BralaNoRecipientsFragment
import net.evvotec.anymeeting.ui.features.meeting.pager.PagerMeetingViewModel
import net.evvotec.anymeeting.ui.features.meeting.talkingindicator.TalkingIndicatorFragment
import net.evvotec.anymeeting.ui.features.settings.features.sendfeedback.SendFeedbackFragment
import net.evvotec.anymeeting.ui.service.conference.ServiceConnectionObserver
import app.chat.ui.NotificationsLiveData
import app.meeting.ui.MeetingErrorMessageLiveData
import app.meeting.model.MeetingSecuritySettings
import conference.ConferenceServiceBinder
import app.domain.calendar.UserCalendarStatus
import app.email.domain.showToast
import app.meeting.model2.VideoData
import app.meeting.video2.VideoListLiveData
import app.meeting.video2.VideoPresenceLiveData
import app.meeting.observers.VideoOutAvailableMediator

/**
 * Shared observer that forwards each change to the handler of its [target], selected by [type].
 */
internal class ObserverDispatcher : Observer<Any?> {
    /**
     * Set once by the constructor and used only to pick the branch in onChanged.
     */
    val type: Int
    /**
     * Each constructor pairs its parameter type with the tag whose case casts to that same type.
     */
    val target: Any

    constructor(target: EmojiReactionLiveData) {
        type = 10
        this.target = target
    }

    constructor(target: ChatRecipientLiveData) {
        type = 4
        this.target = target
    }

    constructor(target: MeetingErrorMessageLiveData) {
        type = 8
        this.target = target
    }

    /**
     * Takes the same target type as the one-argument constructor. The marker parameter only gives
     * it a distinct signature, so it selects type 9 (email error mapping) rather than type 8
     * (meeting-not-found mapping).
     */
    constructor(target: MeetingErrorMessageLiveData, marker: DefaultConstructorMarker?) {
        type = 9
        this.target = target
    }

    constructor(target: CalendarTitleLiveData) {
        type = 20
        this.target = target
    }

    constructor(target: VideoListLiveData) {
        type = 17
        this.target = target
    }

    constructor(target: VideoPresenceLiveData) {
        type = 18
        this.target = target
    }

    constructor(target: SendFeedbackFragment) {
        type = 19
        this.target = target
    }

    constructor(target: TalkingIndicatorFragment) {
        type = 16
        this.target = target
    }

    constructor(target: AttendeeVideoMediator) {
        type = 0
        this.target = target
    }

    constructor(target: VideoOutVisibilityMediator) {
        type = 1
        this.target = target
    }

    constructor(target: VideoOutAvailableMediator) {
        type = 15
        this.target = target
    }

    constructor(target: CallAudioRouter) {
        type = 2
        this.target = target
    }

    /**
     * Type 22 has no case of its own and is handled by the else branch.
     */
    constructor(target: ActiveGatedLiveData<*>) {
        type = 22
        this.target = target
    }

    constructor(target: AttendeeListLiveData) {
        type = 12
        this.target = target
    }

    constructor(target: BralaNoRecipientsFragment) {
        type = 11
        this.target = target
    }

    constructor(target: NotificationsLiveData) {
        type = 13
        this.target = target
    }

    constructor(target: PagerMeetingViewModel) {
        type = 14
        this.target = target
    }

    constructor(target: MainActivityViewModel) {
        type = 21
        this.target = target
    }

    constructor(target: MeetingInteractor2) {
        type = 3
        this.target = target
    }

    constructor(target: CombinedLiveData<*>) {
        type = 5
        this.target = target
    }

    constructor(target: AccountManagerLoginActivity) {
        type = 6
        this.target = target
    }

    constructor(target: DebugSettingsFragment) {
        type = 7
        this.target = target
    }

    /**
     * Casts to non-nullable types throw if the source emits null, so those sources must emit
     * non-null values.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Any?) {
        // Any tag without its own case, in practice 22, falls through to
        // ActiveGatedLiveData.onEvent.
        when (type) {
            0 -> (target as AttendeeVideoMediator).onVideoOutChanged(value as ConnectionInfo?)
            1 -> (target as VideoOutVisibilityMediator).onVideoOutChanged(value as ConnectionInfo?)
            2 -> (target as CallAudioRouter).postDeviceState(value as AudioDevice)
            3 -> (target as MeetingInteractor2).postMeetingError(value as MeetingError)
            4 -> {
                val recipient = target as ChatRecipientLiveData
                val settings = value as MeetingSecuritySettings
                // This case only ever clears the recipient. Settings that forbid private chat set
                // it to null; settings that allow it leave the current recipient as it is.
                if (!settings.canUseMeetingPrivateChat) {
                    recipient.value = null
                }
            }
            5 -> (target as CombinedLiveData<*>).onSourceChanged(value as Event<MeetingError?>?)
            6 -> (target as AccountManagerLoginActivity).onEvent(value as Event<Int>)
            7 -> {
                val fragment = target as DebugSettingsFragment
                val event = value as Event<*>
                // Restarts the app only when the event content is exactly true. Any other content,
                // or a fragment with no context, does nothing.
                if (event.content == true) {
                    val context = fragment.context
                    if (context != null) {
                        context.showToast("Restarting app")
                        // The PendingIntent reopens MainActivity and is handed to the system alarm
                        // service to fire about 100 ms from now.
                        val pendingIntent = PendingIntent.getActivity(
                            fragment.context, 101, Intent(fragment.context, MainActivity::class.java), 268435456
                        )
                        val alarmManager = context.getSystemService("alarm") as AlarmManager
                        alarmManager.set(1, System.currentTimeMillis() + 100, pendingIntent)
                        // The alarm has to be set before this call, because nothing after
                        // exitProcess runs.
                        exitProcess(0)
                    }
                }
            }
            8 -> (target as MeetingErrorMessageLiveData).mapMeetingNotFound(value as Event<MeetingError>?)
            9 -> (target as MeetingErrorMessageLiveData).mapEmailError(value as Event<MeetingError>?)
            // The value must be a non-null AttendeeItem; the current user is passed straight to
            // the reaction LiveData.
            10 -> (target as EmojiReactionLiveData).onCurrentUserChanged(value as AttendeeItem)
            11 -> (target as BralaNoRecipientsFragment).onRecipientsChanged(value as List<Nothing>)
            12 -> (target as AttendeeListLiveData).onFilterTextChanged(value as String)
            13 -> (target as NotificationsLiveData).onNotificationsChanged(value as List<Nothing>)
            14 -> (target as PagerMeetingViewModel).onSettingsChanged(value as MeetingSecuritySettings?)
            15 -> {
                val mediator = target as VideoOutAvailableMediator
                val videoData = value as VideoData?
                if (videoData?.isEnabled != true) {
                    mediator.value = false
                }
            }
            16 -> {
                val fragment = target as TalkingIndicatorFragment
                val talking = value as String
                // Requires the fragment's view to exist, because casting a missing view to
                // TextView throws.
                val indicator = fragment.view?.findViewById<View>(R.id.talkingIndicator) as TextView
                // An empty name clears the indicator; any other string is inserted into the
                // talking prefix resource.
                indicator.text = if (talking.isNotEmpty()) fragment.getString(R.string.meeting_talking_prefix, talking) else ""
            }
            // Uses postValue, so the list reaches observers on a later main-thread pass rather
            // than during this call.
            17 -> (target as VideoListLiveData).postValue(value as List<Nothing>?)
            18 -> (target as VideoPresenceLiveData).onSourceChanged(value as List<Nothing>)
            19 -> {
                val fragment = target as SendFeedbackFragment
                val feedbackType = value as FeedbackType
                // Keeps the selected chip and the hint text matched to the feedback type. Like the
                // talking indicator case, it needs the fragment's view.
                val chipGroup = fragment.view?.findViewById<View>(R.id.feedbackTypeChipGroup) as ChipGroup
                chipGroup.check(
                    when (feedbackType) {
                        FeedbackType.PROBLEM -> R.id.problemChip
                        FeedbackType.IDEA -> R.id.ideaChip
                        FeedbackType.OTHER -> R.id.otherChip
                    }
                )
                val hint = fragment.view?.findViewById<View>(R.id.feedbackTypeHint) as TextView
                hint.text = when (feedbackType) {
                    FeedbackType.PROBLEM -> fragment.getString(R.string.send_feedback_type_problem_hint)
                    FeedbackType.IDEA -> fragment.getString(R.string.send_feedback_type_idea_hint)
                    FeedbackType.OTHER -> fragment.getString(R.string.send_feedback_type_other_hint)
                }
            }
            // The status must be non-null; the calendar title LiveData derives its text from it.
            20 -> (target as CalendarTitleLiveData).onStatusChanged(value as UserCalendarStatus)
            // Writes the bound service binder, or null when unbound, straight into the view
            // model's service LiveData.
            21 -> (target as MainActivityViewModel).service.value = value as ConferenceServiceBinder?
            else -> (target as ActiveGatedLiveData<Any?>).onEvent(value as Event<*>?)
        }
    }
}
