/*
 * Binds one of the user's own chat messages into a list row. A non-null respondId makes the
 * message private, which picks the private background and shows respondantName as the addressee.
 * Otherwise the addressee text is the send-to-everyone string. When private chats are allowed, the
 * addressee name is a tap target, and the companion onMessageClick reports the addressee as a
 * ChatRecipient to the RecipientSelectListener. GroupPosition decides which header and time views
 * are shown.
 */
package chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatMessage
import app.chat.ChatRecipient
import app.chat.list.GroupPosition
import app.chat.ui.RecipientSelectListener
import app.email.domain.inflateView
import com.necam.mobilemeetings.R
import java.text.DateFormat
import java.util.Date

class UserChatMessageViewHolder(
    parent: ViewGroup,
    private val dateFormatter: DateFormat,
    private val callback: RecipientSelectListener
) : RecyclerView.ViewHolder(
    parent.inflateView(R.layout.list_item_user_chat_message)
) {

    fun bind(message: ChatMessage?, allowPrivateChats: Boolean, groupPosition: GroupPosition) {
        if (message == null) {
            return
        }
        val isPrivate = message.respondId != null

        itemView.findViewById<TextView>(R.id.messageText).text = message.message
        itemView.findViewById<TextView>(R.id.messageTime).text =
            dateFormatter.format(Date(message.time))
        if (isPrivate) {
            itemView.findViewById<TextView>(R.id.messageText)
                .setBackgroundResource(R.drawable.chat_user_private_message_background)
            // In this row attendeeName holds the addressee rather than the sender, and there is no
            // avatar.
            itemView.findViewById<TextView>(R.id.attendeeName).text = message.respondantName
        } else {
            itemView.findViewById<TextView>(R.id.messageText)
                .setBackgroundResource(R.drawable.chat_user_message_background)
            itemView.findViewById<TextView>(R.id.attendeeName)
                .setText(R.string.meeting_chat_send_to_everyone)
        }

        // Only allowPrivateChats gates the tap here, with no sender flag checked. When the view is
        // disabled, an earlier listener stays attached, but a disabled view does not fire it.
        if (allowPrivateChats) {
            itemView.findViewById<TextView>(R.id.attendeeName).setOnClickListener {
                onMessageClick(this, message, it)
            }
            itemView.findViewById<TextView>(R.id.attendeeName).isEnabled = true
            itemView.findViewById<TextView>(R.id.attendeeName)
                .setTypeface(ResourcesCompat.getFont(itemView.context, R.font.notosans_medium))
        } else {
            itemView.findViewById<TextView>(R.id.attendeeName).isEnabled = false
            itemView.findViewById<TextView>(R.id.attendeeName)
                .setTypeface(ResourcesCompat.getFont(itemView.context, R.font.notosans_regular))
        }

        // TOP or NONE shows the addressee, the direction and the private mark, while BOTTOM or
        // NONE shows the time, so a lone message shows all of them.
        val visible = arrayOf(GroupPosition.TOP, GroupPosition.NONE).contains(groupPosition)
        itemView.findViewById<TextView>(R.id.messageDirection).visibility =
            if (visible) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.attendeeName).visibility =
            if (visible) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.privateChatMark).visibility =
            if (visible && isPrivate) View.VISIBLE else View.GONE
        itemView.findViewById<TextView>(R.id.messageTime).visibility = if (
            arrayOf(GroupPosition.BOTTOM, GroupPosition.NONE).contains(groupPosition)
        ) View.VISIBLE else View.GONE
    }

    companion object {

        fun onMessageClick(holder: UserChatMessageViewHolder, item: ChatMessage, clicked: View) {
            val selectCallback = holder.callback
            val respondId = item.respondId
            // For a public message respondId is null, so the listener receives null rather than a
            // recipient.
            selectCallback.onRecipientSelected(
                respondId?.let {
                    ChatRecipient(respondId, item.respondantName ?: "")
                }
            )
        }
    }
}
