/*
 * Shows chat messages and undelivered messages in one RecyclerView list. Setting either source
 * rebuilds a combined list and hands it to an AsyncListDiffer, whose currentList backs every
 * count, id, view type and bind. View types pick one of four holders, and user or attendant
 * holders also get a GroupPosition worked out from neighbouring items. Recipient taps come back
 * through this adapter and are forwarded only while selection is enabled.
 */
package chat.adapter

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.tasks.ActivityStateRunnable
import app.chat.list.GroupPosition
import chat.AttendantChatMessageViewHolder
import chat.ServiceChatMessageViewHolder
import chat.UndeliveredChatMessageViewHolder
import chat.UserChatMessageViewHolder
import app.chat.ui.RecipientSelectListener
import app.chat.ChatMessage
import app.chat.ChatRecipient
import app.chat.UndeliveredChatMessage
import com.necam.mobilemeetings.R
import java.text.DateFormat
import java.util.Locale

class ChatMessageAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecipientSelectListener {

    private var listener: RecipientSelectListener? = null
    private var selectionEnabled = false
    /**
     * Created once and shared with user and attendant holders, so times use the short style of the
     * default locale.
     */
    private val dateFormatter =
        DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
    private var messages: List<ChatMessage> = listOf()
    private var events: List<UndeliveredChatMessage> = listOf()
    private val differ = AsyncListDiffer(
        this, MessageDiffCallback()
    )

    init {
        // Ids come from getItemId, so equal items keep the same id across list updates.
        setHasStableIds(true)
    }

    fun setListener(listener: RecipientSelectListener?) {
        this.listener = listener
    }

    fun setMessages(value: List<ChatMessage>) {
        messages = value
        submitCombinedList()
    }

    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
        // Every row is rebound because holders receive selectionEnabled only at bind time.
        notifyDataSetChanged()
    }

    fun setEvents(value: List<UndeliveredChatMessage>) {
        events = value
        submitCombinedList()
    }

    private fun submitCombinedList() {
        val list: MutableList<Any> = ArrayList()
        list.addAll(messages)
        list.addAll(events)
        // Messages come first and undelivered items after, then the whole list is reversed;
        // messages A, B and event E become E, B, A.
        list.reverse()
        // AsyncListDiffer diffs off the main thread and updates currentList before it dispatches
        // changes; the runnable runs once the new list is committed.
        differ.submitList(list, ActivityStateRunnable(this))
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun getItemId(i: Int): Long {
        val any = getItem(i)
        // An index outside currentList gives id 0.
        return any?.hashCode()?.toLong() ?: 0L
    }

    override fun getItemViewType(i: Int): Int {
        val item = getItem(i)
        // Notification is tested first, so a notification that is also a user message gets type 3;
        // non-ChatMessage items get type 1, handled by onCreateViewHolder's else branch.
        return when {
            (item is ChatMessage) && item.isNotification -> {
                3
            }
            (item is ChatMessage) && item.isUserMessage -> {
                0
            }
            (item is ChatMessage) -> {
                2
            }
            else -> {
                1
            }
        }
    }

    private fun getItem(i: Int): Any? {
        val list: List<Any> = differ.currentList
        return list.getOrNull(i)
    }

    override fun onRecipientSelected(recipient: ChatRecipient?) {
        if (selectionEnabled) {
            listener?.onRecipientSelected(recipient)
        }
    }

    // Messages group together when sender, recipient and minute of sending match
    private fun isSameGroup(i: Int, i1: Int): Boolean {
        val currentItem: Any? = getItem(i)
        val current = currentItem as? ChatMessage
        // Out-of-range indices and non-ChatMessage items return false rather than throwing, so
        // callers may pass i - 1 and i + 1 at the ends.
        if (current == null) return false
        val otherItem: Any? = getItem(i1)
        val other = otherItem as? ChatMessage
        if (other == null) return false
        // Times fall into whole minutes: 125000 and 179999 ms both give minute 2 and group, while
        // 179999 and 180000 ms give 2 and 3 and do not.
        val currentMinute = current.time / (1000 * 60)
        val previousMinute = other.time / (1000 * 60)
        val verticalGroup = current.attendantId == other.attendantId &&
                current.respondId == other.respondId && currentMinute == previousMinute
        return verticalGroup
    }

    private fun getGroupPosition(i: Int): GroupPosition {
        // A match with i + 1 alone gives BOTTOM, with i - 1 alone TOP, with both CENTER, with
        // neither NONE.
        var position = GroupPosition.NONE
        val showToday = isSameGroup(i, i + 1)
        if (showToday) position = GroupPosition.BOTTOM
        val showLabel = isSameGroup(i, i - 1)
        if (showLabel) position = if (position == GroupPosition.NONE) {
            GroupPosition.TOP
        } else {
            GroupPosition.CENTER
        }
        return position
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val model = getItem(i)
        if (holder is AttendantChatMessageViewHolder) {
            val getGroupPosition = getGroupPosition(i)
            holder.bind(model as? ChatMessage, selectionEnabled, getGroupPosition)
        } else if (holder is UserChatMessageViewHolder) {
            val getGroupPosition = getGroupPosition(i)
            holder.bind(model as? ChatMessage, selectionEnabled, getGroupPosition)
        } else if (holder is ServiceChatMessageViewHolder) {
            val message = model as? ChatMessage ?: return
            holder.itemView.findViewById<TextView>(R.id.messageText).text = message.message
        } else if (holder is UndeliveredChatMessageViewHolder) {
            val message = model as? UndeliveredChatMessage ?: return
            holder.itemView.findViewById<TextView>(R.id.messageText).text = message.message
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return when (i) {
            0 -> {
                UserChatMessageViewHolder(
                    parent, dateFormatter, this
                )
            }
            2 -> {
                AttendantChatMessageViewHolder(
                    parent,
                    dateFormatter,
                    this
                )
            }
            3 -> {
                ServiceChatMessageViewHolder(parent)
            }
            else -> {
                UndeliveredChatMessageViewHolder(parent)
            }
        }
    }

    class MessageDiffCallback: DiffUtil.ItemCallback<Any>() {
        @SuppressLint("DiffUtilEquals")
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            // Both checks use equals, so an item whose content changes shows up as a removal plus
            // an insertion rather than an in-place change.
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
            return oldItem == newItem
        }
    }
}
