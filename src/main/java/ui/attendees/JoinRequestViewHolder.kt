/*
 * Shows one pending join request and routes its accept and decline buttons to the adapter's
 * listener. Each button passes on the request that was bound at the moment of the click.
 */
package ui.attendees

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.email.domain.inflateView
import app.email.domain.loadAvatar
import com.necam.mobilemeetings.R
import model.AttendeeJoinRequest
import attendeelist.ui.AttendeeAdapter

internal class JoinRequestViewHolder(
    parent: ViewGroup,
    private val listener: AttendeeAdapter.AttendeeListListener
) : RecyclerView.ViewHolder(parent.inflateView(R.layout.list_item_attendee_join_request)) {

    fun onAcceptClick(request: AttendeeJoinRequest, v: View) {
        listener.onAcceptJoinRequest(request)
    }

    fun onRejectClick(request: AttendeeJoinRequest, v: View) {
        listener.onDeclineJoinRequest(request)
    }

    /** Shows the requester; accept and decline work only while [enabled]. A null request is skipped. */
    fun bind(request: AttendeeJoinRequest?, enabled: Boolean) {
        if (request == null) return
        itemView.findViewById<ImageView>(R.id.attendeeAvatar).loadAvatar(request.avatar)
        // The email is shown when the requester has no name.
        itemView.findViewById<TextView>(R.id.attendeeName).text = request.name ?: request.email
        // Each bind replaces the click listener, so a recycled row never acts on an earlier
        // request; a disabled button stays visible but receives no clicks.
        itemView.findViewById<View>(R.id.joinRequestAccept).apply {
            isEnabled = enabled
            setOnClickListener { onAcceptClick(request, it) }
        }
        itemView.findViewById<View>(R.id.joinRequestDecline).apply {
            isEnabled = enabled
            setOnClickListener { onRejectClick(request, it) }
        }
    }
}
