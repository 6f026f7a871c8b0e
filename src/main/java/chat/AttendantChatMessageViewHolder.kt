/*
 * Binds a chat message from another attendant into a list row. bind fills in the avatar, name,
 * text and time, and styles the row as private when respondId is set. It makes the sender name
 * tappable only when private chats are allowed and senderSupportsPrivateBralaNo is set, and it
 * shows header and time views according to GroupPosition. A tap goes through the companion
 * onMessageClick to the RecipientSelectListener given at construction.
 */
package chat

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatMessage
import app.chat.ChatRecipient
import app.chat.list.GroupPosition
import app.chat.ui.RecipientSelectListener
import app.email.domain.inflateView
import app.email.domain.loadAvatar
import com.necam.mobilemeetings.R
import java.text.DateFormat
import java.util.Date

class AttendantChatMessageViewHolder(
    parent: ViewGroup,
    private val dateFormatter: DateFormat,
    private val callback: RecipientSelectListener
) : RecyclerView.ViewHolder(
    parent.inflateView(R.layout.list_item_attendant_chat_message)
) {

    /**
     * Each view property is set in both branches because RecyclerView reuses holders. A null
     * message returns before any view is touched.
     */
    fun bind(message: ChatMessage?, allowPrivateChats: Boolean, groupPosition: GroupPosition) {
        if (message == null) {
            return
        }
        // A non-null respondId marks the message as private, which picks the background, the
        // direction text and the private mark.
        val isPrivate = message.respondId != null
        val imageView = itemView.findViewById<ImageView>(R.id.attendeeAvatar)
        imageView.loadAvatar(message.imageUrl)

        itemView.findViewById<TextView>(R.id.attendeeName).text = message.attendantName
        itemView.findViewById<TextView>(R.id.messageText).text = message.message
        // Date takes message.time as milliseconds since the epoch.
        itemView.findViewById<TextView>(R.id.messageTime)
            .text = dateFormatter.format(Date(message.time))
        if (isPrivate) {
            itemView.findViewById<TextView>(R.id.messageText)
                .setBackgroundResource(R.drawable.chat_attendee_private_message_background)
            itemView.findViewById<TextView>(R.id.messageDirection)
                .setText(R.string.meeting_chat_attendee_to_you)
        } else {
            itemView.findViewById<TextView>(R.id.messageText)
                .setBackgroundResource(R.drawable.chat_attendee_message_background)
            itemView.findViewById<TextView>(R.id.messageDirection)
                .setText(R.string.meeting_chat_attendee_to_all)
        }

        if (allowPrivateChats && message.senderSupportsPrivateBralaNo) {
            itemView.findViewById<TextView>(R.id.attendeeName).setOnClickListener {
                onMessageClick(this, message, it)
            }
            itemView.findViewById<TextView>(R.id.attendeeName).isEnabled = true
            itemView.findViewById<TextView>(R.id.attendeeName)
                .setTypeface(ResourcesCompat.getFont(itemView.context, R.font.notosans_medium))
        } else {
            // The listener from an earlier bind is not removed here, but a disabled TextView does
            // not fire its click listener.
            itemView.findViewById<TextView>(R.id.attendeeName).isEnabled = false
            itemView.findViewById<TextView>(R.id.attendeeName)
                .setTypeface(ResourcesCompat.getFont(itemView.context, R.font.notosans_regular))
        }

        // TOP shows the name, direction and avatar without the time, BOTTOM shows only the time,
        // NONE shows both, and any other value shows neither.
        val visible = arrayOf(GroupPosition.TOP, GroupPosition.NONE).contains(groupPosition)
        itemView.findViewById<TextView>(R.id.messageDirection).visibility =
            if (visible) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.attendeeName).visibility =
            if (visible) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.privateChatMark).visibility =
            if (visible && isPrivate) View.VISIBLE else View.GONE
        // INVISIBLE keeps the avatar's space in the layout, unlike the GONE used for the other
        // header views.
        itemView.findViewById<ImageView>(R.id.attendeeAvatar).visibility =
            if (visible) View.VISIBLE else View.INVISIBLE
        itemView.findViewById<TextView>(R.id.messageTime).visibility = if (
            arrayOf(GroupPosition.BOTTOM, GroupPosition.NONE).contains(groupPosition)
        ) View.VISIBLE else View.GONE
    }

    companion object {

        fun onMessageClick(holder: AttendantChatMessageViewHolder, item: ChatMessage, clicked: View) {
            val selectCallback = holder.callback
            val attendantId = item.attendantId

            // Without an attendantId the listener receives null instead of a recipient.
            selectCallback.onRecipientSelected(attendantId?.let { ChatRecipient(attendantId, item.attendantName) })
        }
    }
}
