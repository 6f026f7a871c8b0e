/*
 * Flattens join requests and attendees into one mixed row list and binds each row to a view holder
 * picked by the row's runtime class. Each setter replaces its source list and rebuilds the rows
 * from scratch, followed by a full refresh rather than item-level change notifications. An
 * actions-enabled flag is passed to every request and attendee holder at bind time.
 */
package attendeelist.ui

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attendee.AttendeeItem
import app.meeting.attendees.Divider
import com.necam.mobilemeetings.R
import model.AttendeeJoinRequest
import ui.attendees.AttendeeViewHolder
import ui.attendees.JoinRequestDividerViewHolder
import ui.attendees.JoinRequestViewHolder
import ui.attendees.RequestButtonListener

/**
 * Renders the attendee list as a single flat, id-stable list:
 * the `divider | request...` group followed by the attendees.
 */
class AttendeeAdapter(
    private val listener: AttendeeListListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Click callbacks for attendee rows; request rows use the inherited RequestButtonListener,
     * which every holder receives.
     */
    interface AttendeeListListener : RequestButtonListener {
        fun onAttendeeMuteClick(data: AttendeeItem)
        fun onAttendeeClick(data: AttendeeItem)
    }

    private var requests: List<AttendeeJoinRequest> = emptyList()
    private var attendees: List<AttendeeItem> = emptyList()
    /**
     * Holds Divider, AttendeeJoinRequest and AttendeeItem objects in display order; rebuilt only
     * by rebuildRows.
     */
    private var rows: List<Any> = emptyList()
    private var actionsEnabled = false

    init {
        // Stable ids come from each row's hashCode, so rows that hash equal share an id.
        setHasStableIds(true)
        rebuildRows()
    }

    fun setAttendees(list: List<AttendeeItem>) {
        this.attendees = list
        rebuildRows()
    }

    fun setRequests(list: List<AttendeeJoinRequest>) {
        this.requests = list
        rebuildRows()
    }

    fun setActionsEnabled(enabled: Boolean) {
        actionsEnabled = enabled
        // A full refresh is needed because every request and attendee row reads the flag when
        // bound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    /**
     * An out-of-range position yields id 0 instead of throwing.
     */
    override fun getItemId(position: Int): Long =
        rows.getOrNull(position)?.hashCode()?.toLong() ?: 0L

    /**
     * Any unrecognised row, including an out-of-range position, falls back to the divider type.
     */
    override fun getItemViewType(position: Int): Int = when (rows.getOrNull(position)) {
        is Divider -> DIVIDER
        is AttendeeJoinRequest -> JOIN_REQUEST
        is AttendeeItem -> ATTENDEE
        else -> DIVIDER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        DIVIDER -> JoinRequestDividerViewHolder(parent, listener)
        JOIN_REQUEST -> JoinRequestViewHolder(parent, listener)
        else -> AttendeeViewHolder(parent, listener)
    }

    /**
     * Closes any open menu of a divider holder before it is reused for another row.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is JoinRequestDividerViewHolder) {
            holder.dismissMenu()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The safe casts pass null to bind when the row at this position is not of the holder's
        // expected class.
        when (holder) {
            is JoinRequestDividerViewHolder -> holder.bind(rows.getOrNull(position) as? Divider)
            is JoinRequestViewHolder -> holder.bind(rows.getOrNull(position) as? AttendeeJoinRequest, actionsEnabled)
            is AttendeeViewHolder -> holder.bind(rows.getOrNull(position) as? AttendeeItem, actionsEnabled)
        }
    }

    /** Divider group (when requests exist) followed by the flat attendee run. */
    private fun rebuildRows() {
        // Example: 2 requests and 3 attendees give 7 rows: requests divider, both requests, joined
        // divider, three attendees. 2 requests and no attendees give 3 rows, with no inner
        // divider. No requests gives only the attendees.
        val flat = ArrayList<Any>()
        if (requests.isNotEmpty()) {
            flat += Divider(R.string.attendee_list_requests_separator, hasOptionsButton = true)
            flat.addAll(requests)
            if (attendees.isNotEmpty()) {
                // Inner separator between the requests group and the attendee group
                flat += Divider(R.string.attendee_list_joined_separator)
            }
        }
        flat.addAll(attendees)
        rows = flat
        notifyDataSetChanged()
    }

    companion object {
        /**
         * These values are the view types returned by getItemViewType and switched on in
         * onCreateViewHolder.
         */
        private const val ATTENDEE = 2
        private const val DIVIDER = 0
        private const val JOIN_REQUEST = 1
    }
}
