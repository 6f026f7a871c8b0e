/*
 * Shows one meeting attendee as a chat recipient row and reports taps on it as a chosen
 * ChatRecipient to the listener given at construction. bind fills the avatar, host crown, display
 * name, initials and join spinner, and reattaches the click handler for the current item.
 */
package chat.recipients

import android.telephony.PhoneNumberUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.attendee.AttendeeItem
import meeting.chat.AttendeeAdapter
import com.necam.mobilemeetings.R
import app.email.domain.inflateView
import app.email.domain.loadAvatar
import app.home.DispatchingClickListener
import app.chat.ChatRecipient
import java.util.Locale

class AttendeeViewHolder(parent: ViewGroup, private val listener: AttendeeAdapter.Listener) :
    RecyclerView.ViewHolder(parent.inflateView(R.layout.list_item_chat_recipient)) {

    companion object {
        @JvmStatic
        fun onItemClicked(item: AttendeeItem, holder: AttendeeViewHolder, view: View) {
            // An id that doesn't parse as a Long, such as an empty string, makes the tap do
            // nothing.
            val attendeeId = item.id.toLongOrNull() ?: return
            holder.listener.onAttendeeSelected(ChatRecipient(attendeeId, item.name))
        }
    }

    fun bind(item: AttendeeItem?) {
        // A null item leaves the row's previous content in place.
        item ?: return

        itemView.findViewById<ImageView>(R.id.attendeeAvatar).loadAvatar(item.avatar)
        itemView.findViewById<ImageView>(R.id.attendeeHostCrown).isVisible = item.isHost

        val name = itemView.findViewById<TextView>(R.id.attendeeName)
        val nameText = StringBuilder()
        if (item.isPhoneUser) {
            val country = Locale.getDefault().country
            // Phone users' names are formatted for the device locale's country, and the raw name
            // is shown if formatting returns null.
            val formattedPhone = PhoneNumberUtils.formatNumber(item.name, country)
            nameText.append(formattedPhone ?: item.name)
        } else {
            nameText.append(item.name)
        }
        val items = mutableListOf<Int>()

        if (item.isCurrentUser) {
            items.add(R.string.attendee_you)
        }
        if (items.isNotEmpty()) {
            nameText.append(" ")
            // All labels share one pair of parentheses after a space, so two entries would give
            // "(A, B)".
            val additionalInfo = items.joinToString(prefix = "(", postfix = ")") { itemView.context.getString(it) }
            nameText.append(additionalInfo)
        }
        name.text = nameText.toString()

        // The initials are the first characters of the space-separated words, at most two: "Ada
        // Byron King" gives "AB". Empty words from double spaces are skipped, and an empty name
        // gives "".
        itemView.findViewById<TextView>(R.id.attendeeLetters).text = item.name
            .split(" ")
            .mapNotNull { it.getOrNull(0) }
            .takeIf { it.isNotEmpty() }
            ?.joinToString("")
            ?.take(2)
            .orEmpty()
        itemView.findViewById<TextView>(R.id.attendeeLetters).isVisible = item.avatar.isNullOrEmpty()
        itemView.findViewById<ProgressBar>(R.id.joinProgress).isVisible = !item.isConnected

        // The handler is replaced on every bind so that a recycled row carries the item it now
        // shows.
        itemView.setOnClickListener(DispatchingClickListener(item, this))
    }
}
