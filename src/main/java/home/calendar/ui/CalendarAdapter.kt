package home.calendar.ui

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.meeting3.ScheduledMeetingData
import com.necam.mobilemeetings.R

/**
 * Position 0 is always the header. The rows after it are all meetings, two placeholders, or a
 * single empty row.
 */
class CalendarAdapter(private val listener: CalendarCallbacks) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val HEADER = 0
        private const val MEETING = 1
        private const val PLACEHOLDER = 2
        private const val EMPTY = 3
    }

    private var isCalendarConnected: Boolean = false
    private var hasUpcomingMeeting: Boolean = false
    private var hasActiveMeeting: Boolean = false
    private var hasError: Boolean = false
    private var canConnectCalendar: Boolean = false
    private var isExternalSyncing: Boolean = false
    private var meetings: List<ScheduledMeetingData> = emptyList()
    private var searchQuery: String? = null

    fun setCalendarConnected(isCalendarConnected: Boolean) {
        if (this.isCalendarConnected != isCalendarConnected) {
            this.isCalendarConnected = isCalendarConnected
            notifyDataSetChanged()
        }
    }

    fun setMeetings(meetings: List<ScheduledMeetingData>) {
        this.meetings = meetings
        // Only organizer meetings count. One not yet started shows the upcoming hint, and one
        // started turns Start into Enter. Both flags can be true at once.
        hasUpcomingMeeting = meetings.firstOrNull { it.isOrganizer() && !it.isStarted() } != null
        hasActiveMeeting = meetings.firstOrNull { it.isOrganizer() && it.isStarted() } != null
        // Always notifies, even for an equal list. The other setters skip the refresh when the
        // value is unchanged.
        notifyDataSetChanged()
    }

    fun setSearchQuery(searchQuery: String?) {
        if (this.searchQuery != searchQuery) {
            this.searchQuery = searchQuery
            notifyDataSetChanged()
        }
    }

    /**
     * The header plus content. Five meetings give 6 rows; no meetings with a connected calendar
     * give 3; otherwise 2.
     */
    override fun getItemCount() = (if (meetings.isNotEmpty()) meetings.size else if (isCalendarConnected) 2 else 1) + 1

    /**
     * Must stay in step with getItemCount. Past position 0, the type depends only on the list
     * being empty and on the connection flag.
     */
    override fun getItemViewType(position: Int) = if (position == 0) HEADER else if (meetings.isNotEmpty()) MEETING else if (isCalendarConnected) PLACEHOLDER else EMPTY

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // PLACEHOLDER has no branch because placeholder rows need no binding.
        when (getItemViewType(position)) {
            HEADER -> (holder as? CalendarHeaderHolder)?.run {
                val hasActiveMeeting = hasActiveMeeting
                val hasUpcomingMeeting = hasUpcomingMeeting
                val isExternalSyncing = isExternalSyncing
                if (hasActiveMeeting) {
                    itemView.findViewById<TextView>(R.id.startMeeting).setText(R.string.profile_enter_active)
                } else {
                    itemView.findViewById<TextView>(R.id.startMeeting).setText(R.string.profile_meeting_start)
                }
                // The external-sync hint takes priority over the upcoming hint, so at most one
                // hint shows.
                itemView.findViewById<TextView>(R.id.hintMeetingStart).isVisible = hasUpcomingMeeting && !isExternalSyncing
                itemView.findViewById<TextView>(R.id.hintExternalSync).isVisible = isExternalSyncing
            }
            // position - 1 skips the header. getOrNull passes null past the end, and the row is
            // then left as it was.
            MEETING -> (holder as? CalendarMeetingHolder)?.bind(meetings.getOrNull(position - 1))
            EMPTY -> (holder as? CalendarEmptyHolder)?.run {
                // An error replaces the empty image and text, and it also hides the connect button
                // whatever canConnectCalendar says.
                if (hasError) {
                    itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_calendar_error)
                    itemView.findViewById<TextView>(R.id.text).setText(R.string.home_calendar_error_title)
                } else {
                    itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_calendar_empty)
                    itemView.findViewById<TextView>(R.id.text).setText(R.string.home_calendar_empty_title)
                }
                itemView.findViewById<TextView>(R.id.connectCalendar).isVisible = !hasError && canConnectCalendar
                itemView.findViewById<TextView>(R.id.connectCalendar).setOnClickListener(ConnectionChangeListener(this))
            }
        }
    }

    /**
     * getItemViewType only yields the four constants, so the throw covers nothing else.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        HEADER -> CalendarHeaderHolder(parent, listener)
        MEETING -> CalendarMeetingHolder(parent, listener)
        PLACEHOLDER -> CalendarPlaceholderHolder(parent)
        EMPTY -> CalendarEmptyHolder(parent, listener)
        else -> throw IllegalArgumentException("unknown view type $viewType")
    }

    fun setCanConnectCalendar(canConnectCalendar: Boolean) {
        if (this.canConnectCalendar != canConnectCalendar) {
            this.canConnectCalendar = canConnectCalendar
            notifyDataSetChanged()
        }
    }

    fun setExternalSyncing(isExternalSyncing: Boolean) {
        if (this.isExternalSyncing != isExternalSyncing) {
            this.isExternalSyncing = isExternalSyncing
            notifyDataSetChanged()
        }
    }

    fun setHasError(hasError: Boolean) {
        if (this.hasError != hasError) {
            this.hasError = hasError
            notifyDataSetChanged()
        }
    }
}
