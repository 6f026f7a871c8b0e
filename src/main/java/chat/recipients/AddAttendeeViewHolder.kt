/*
 * A chat recipient list row, inflated from the shared recipient layout, that addresses everyone; a
 * click on it calls the listener's onSendToEveryone through the static onAddClicked.
 */
package chat.recipients

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import meeting.chat.AttendeeAdapter
import com.necam.mobilemeetings.R
import app.email.domain.inflateView

class AddAttendeeViewHolder(parent: ViewGroup, private val listener: AttendeeAdapter.Listener) :
    RecyclerView.ViewHolder(parent.inflateView(R.layout.list_item_chat_recipient)) {

    companion object {
        @JvmStatic
        fun onAddClicked(holder: AddAttendeeViewHolder, view: View) {
            holder.listener.onSendToEveryone()
        }
    }

}
