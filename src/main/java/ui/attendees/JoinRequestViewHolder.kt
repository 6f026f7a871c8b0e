package ui.attendees

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.email.domain.inflateView
import com.necam.mobilemeetings.R
import model.AttendeeJoinRequest
import ui.attendeelist.AttendeeAdapter

internal class JoinRequestViewHolder(
    parent: ViewGroup,
    private val listener: AttendeeAdapter.Listener
) : RecyclerView.ViewHolder(parent.inflateView(R.layout.list_item_attendee_join_request)) {

    /**
     * The clicked view is ignored; only the request is forwarded, so the listener alone decides
     * how accepting or rejecting it is handled.
     */
    fun onAcceptClick(request: AttendeeJoinRequest, v: View) {
        listener.onAcceptJoinRequest(request)
    }

    fun onRejectClick(request: AttendeeJoinRequest, v: View) {
        listener.onRejectJoinRequest(request)
    }
}
