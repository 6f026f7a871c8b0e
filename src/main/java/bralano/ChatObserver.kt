/*
 * Sends LiveData values to the chat screen, casting the untyped value by type. Lists go to
 * fragment handlers, booleans show or hide the progress indicator, the empty state or the private
 * label, and a string sets the recipient label. Each observer must be attached to a source of the
 * matching kind, or the cast throws ClassCastException.
 */
package bralano

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import app.chat.ChatMessage
import app.email.domain.popBackStack
import app.email.domain.showToastResource
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.chat.BralaNoFragment

// type selects which part of the chat screen the observed value updates
class ChatObserver(val fragment: BralaNoFragment, val type: Int): Observer<Any?> {
    override fun onChanged(source: Any?) {
        when(type){
            0 -> { fragment.onMessagesChanged(source as List<ChatMessage>?) }
            1 -> { fragment.onRecipientsChanged(source as List<Any>?) }
            2 -> {
                fragment.run { view!!.findViewById<View>(R.id.progress).visibility = if (source as Boolean) View.VISIBLE else View.GONE }
            }
            3 -> {
                // A false value closes the screen and shows a toast if a context remains. A true
                // value leaves the screen as it is.
                if (!(source as Boolean)) fragment.run {
                    popBackStack()
                    context?.let { context -> showToastResource(context, R.string.meeting_chat_disabled_security) }
                }
            }
            4 -> { fragment.onPrivateRecipientChanged(source as Boolean?) }
            5 -> {
                fragment.run { view!!.findViewById<View>(R.id.emptyViewsGroup).visibility = if (source as Boolean) View.VISIBLE else View.GONE }
            }
            6 -> {
                fragment.run { view!!.findViewById<View>(R.id.privateLabel).visibility = if (source as Boolean) View.VISIBLE else View.GONE }
            }
            else -> {
                // A null name, meaning no recipient, shows the send-to-everyone text instead.
                fragment.run { view!!.findViewById<TextView>(R.id.recipientName).apply { text = source as String? ?: getString(R.string.meeting_chat_send_to_everyone) } }
            }
        }
    }
}
