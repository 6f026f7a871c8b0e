package home.calendar.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.meeting.ExternalMeetingType
import app.meeting3.ScheduledMeetingData
import com.necam.mobilemeetings.R
import app.email.domain.inflateView
import app.email.domain.setVisible
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class CalendarMeetingHolder(parent: ViewGroup, private val listener: MeetingActionListener) :
    RecyclerView.ViewHolder(parent.inflateView(R.layout.list_item_calendar)) {

    interface MeetingActionListener {

        fun onJoinClicked(meeting: ScheduledMeetingData)

        fun onEnterClicked(meeting: ScheduledMeetingData)
    }

    /**
     * Created once per holder with the locale current at that time. A later locale change does not
     * reach this holder.
     */
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())

    fun bind(meetingInfo: ScheduledMeetingData?) {
        // Nothing is reset here, so a null leaves the previous meeting's contents on screen.
        if (meetingInfo == null) {
            return
        }

        val externalOrganizerType = meetingInfo.getExternalMeetingType()
        // A missing type or BLUE_MEET counts as internal. Only other types get the external label,
        // the external icon and the Join button.
        val isOrganizerExternal = externalOrganizerType != null && externalOrganizerType != ExternalMeetingType.BLUE_MEET

        val itemView = itemView

        // Time
        itemView.findViewById<TextView>(R.id.time).apply {
            text = timeFormat.format(Date(meetingInfo.getStartTime()))
        }

        // Duration
        itemView.findViewById<TextView>(R.id.duration).apply {
            val durationMillis = meetingInfo.getDuration()
            // Whole hours modulo 24 and minutes modulo 60, both truncated. 5,400,000 ms gives 1 h
            // 30 min, 25 h gives 1 h, and 30 s gives 0 min.
            val durationHours = (durationMillis / (60 * 60 * 1000)) % 24
            val durationMin = (durationMillis / (60 * 1000)) % 60
            text = with(itemView.context) {
                when {
                    // A zero-minute remainder shows the hours alone. Anything under an hour shows
                    // minutes, 0 included.
                    durationHours > 0 && durationMin > 0 -> getString(
                        R.string.home_calendar_duration_short_hour_min,
                        durationHours,
                        durationMin
                    )
                    durationHours > 0 -> getString(R.string.home_calendar_duration_short_hour, durationHours)
                    else -> getString(R.string.home_calendar_duration_short_min, durationMin)
                }
            }
        }

        // Meeting title
        itemView.findViewById<TextView>(R.id.meetingTitle)
            .apply { text = meetingInfo.getMeetingTitle() }

        // Organizer name
        itemView.findViewById<TextView>(R.id.name).apply {
            text = meetingInfo.getOrganizer()
        }

        // Phone Call indicator
        itemView.findViewById<TextView>(R.id.phoneCallType).apply {
            setVisible(meetingInfo.isOrganizer() && meetingInfo.isPhoneCall())
        }

        // External meeting organizer
        itemView.findViewById<TextView>(R.id.externalOrganizer).apply {
            setVisible(isOrganizerExternal)
        }

        // External meeting organizer separator
        itemView.findViewById<View>(R.id.externalOrganizerSeparator)?.apply {
            setVisible(isOrganizerExternal)
        }

        // External organizer title and icon
        if (isOrganizerExternal && externalOrganizerType != null) {
            val info = when (externalOrganizerType) {
                ExternalMeetingType.ZOOM -> MeetingOrganizer(R.string.home_calendar_zoom, R.drawable.ic_zoom)
                ExternalMeetingType.TEAMS -> MeetingOrganizer(R.string.home_calendar_teams, R.drawable.ic_logo_teams)
                ExternalMeetingType.PHONE -> MeetingOrganizer(R.string.home_calendar_phone_call, null)
                ExternalMeetingType.BLUE_JEANS -> MeetingOrganizer(
                    R.string.home_calendar_bluejeans,
                    R.drawable.ic_blue_jeans
                )
                ExternalMeetingType.GOOGLE_MEET -> MeetingOrganizer(R.string.home_calendar_google, R.drawable.ic_googlemeet)
                ExternalMeetingType.GO_TO_MEETING -> MeetingOrganizer(
                    R.string.home_calendar_gotomeeting,
                    R.drawable.ic_gotomeeting
                )
                ExternalMeetingType.WEBEX -> MeetingOrganizer(R.string.home_calendar_webex, R.drawable.ic_webex)
                else -> MeetingOrganizer(
                    R.string.home_calendar_other_external,
                    R.drawable.ic_other_meeting
                )
            }

            // Set only for external organizers. For the others the view is hidden but keeps any
            // text left by an earlier binding.
            itemView.findViewById<TextView>(R.id.externalOrganizer).apply {
                setText(info.title)
            }
            itemView.findViewById<ImageView>(R.id.externalOrganizerIcon).apply {
                // A null icon becomes resource 0, which clears the image.
                setImageResource(info.icon ?: 0)
            }
        }

        // Attendee crown icon
        itemView.findViewById<ImageView>(R.id.attendeeHostCrown).apply {
            isVisible = meetingInfo.isOrganizer() && !isOrganizerExternal
        }

        // Internal meetings the user organizes show Start or Enter. Everything else, including
        // external meetings the user organizes, shows Join.
        if (meetingInfo.isOrganizer() && !isOrganizerExternal) {
            // Meeting organizer
            if (meetingInfo.isStarted()) {
                // Already started, show Enter button
                itemView.findViewById<Button>(R.id.joinBtn).hide()
                itemView.findViewById<Button>(R.id.enterBtn).show(meetingInfo.isCanBeStarted()) {
                    listener.onEnterClicked(meetingInfo)
                }
                itemView.findViewById<Button>(R.id.startBtn).hide() // Start button should be hidden when meeting is started
            } else {
                // Hasn't started yet, show Start button
                itemView.findViewById<Button>(R.id.joinBtn).hide()
                itemView.findViewById<Button>(R.id.enterBtn).hide()
                // Start also calls onEnterClicked, so the callback cannot tell a start from an
                // enter.
                itemView.findViewById<Button>(R.id.startBtn).show(meetingInfo.isCanBeStarted()) {
                    listener.onEnterClicked(meetingInfo)
                }
            }
        } else {
            // Other meetings
            // Show Join button
            itemView.findViewById<Button>(R.id.joinBtn).show(meetingInfo.isCanBeStarted()) {
                listener.onJoinClicked(meetingInfo)
            }
            itemView.findViewById<Button>(R.id.enterBtn).hide()
            itemView.findViewById<Button>(R.id.startBtn).hide()
        }

    }

    private fun Button.hide() {
        // Invisible rather than gone, so a hidden button keeps its space and the row does not
        // shift. Disabled so it ignores taps.
        isInvisible = true
        isEnabled = false
    }

    private fun Button.show(enabled: Boolean, action: () -> Unit) {
        isVisible = true
        // Stays visible but disabled when canBeStarted is false. The click handler is replaced on
        // every bind, so a recycled row never reports an older meeting.
        isEnabled = enabled
        setOnClickListener {
            action()
        }
    }

    /**
     * Helper class to group external meeting organizer properties.
     */
    private data class MeetingOrganizer(
        val title: Int,
        val icon: Int?
    )
}
