/*
 * Feeds a recipient picker whose list always begins with a send-to-everyone row, followed by the
 * attendees passed to setItems. View type 0 marks the everyone row and 1 marks attendee rows.
 * onCreateViewHolder and onBindViewHolder choose holders from those codes, and the listener is
 * handed to every holder.
 */
package meeting.chat

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attendee.AttendeeItem
import app.attendees.filter.SendToEveryoneItem
import app.chat.ChatRecipient
import chat.recipients.AddAttendeeViewHolder
import chat.recipients.AttendeeViewHolder
import com.necam.mobilemeetings.R
import listeners.ClickListener

class AttendeeAdapter(
    private val listener: Listener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Raw attendees, kept apart from the list actually shown.
     */
    private var items: List<AttendeeItem> = emptyList()
    /**
     * The everyone row followed by items, so its size is always items.size + 1.
     */
    private var displayItems: List<Any> = emptyList()

    init {
        // Ids come from each item's hashCode, so equal items share an id.
        setHasStableIds(true)
        // With no attendees yet, the list shows only the everyone row.
        displayItems = listOf<Any>(SendToEveryoneItem()) + items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = displayItems.size

    /**
     * A position outside the list gets id 0.
     */
    override fun getItemId(position: Int): Long = displayItems.getOrNull(position)?.hashCode()?.toLong() ?: 0

    /**
     * Anything that is not an attendee falls back to the everyone layout.
     */
    override fun getItemViewType(position: Int): Int =
        when (displayItems.getOrNull(position)) {
            is SendToEveryoneItem -> 0
            is AttendeeItem -> 1
            else -> 0
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = displayItems.getOrNull(position)

        // The everyone row is filled by setting its views directly, with a group avatar and no
        // crown or initials.
        if (holder is AddAttendeeViewHolder) {
            holder.itemView.apply {
                findViewById<ImageView>(R.id.attendeeAvatar).run { setImageResource(R.drawable.ic_group_avatar) }
                findViewById<TextView>(R.id.attendeeName).run { setText(R.string.meeting_chat_send_to_everyone) }
                findViewById<ImageView>(R.id.attendeeHostCrown).run { visibility = View.GONE }
                findViewById<TextView>(R.id.attendeeLetters).run { visibility = View.GONE }
                setOnClickListener(ClickListener(holder))
            }
        } else if (holder is AttendeeViewHolder) {
            // A non-attendee item binds as null rather than failing the cast.
            holder.bind(item as? AttendeeItem)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> AttendeeViewHolder(parent, listener)
            else -> AddAttendeeViewHolder(parent, listener)
        }
    }

    /**
     * Replaces the whole list and redraws every row, with no per-item diff.
     */
    fun setItems(value: List<AttendeeItem>) {
        items = value
        displayItems = listOf<Any>(SendToEveryoneItem()) + items
        notifyDataSetChanged()
    }

    interface Listener {
        fun onSendToEveryone()
        fun onAttendeeSelected(recipient: ChatRecipient)
    }
}
