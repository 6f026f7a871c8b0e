/*
 * The header row of the calendar list. At construction it wires the start and join buttons to the
 * given HeaderActionListener through two small click listeners. Because the listeners are attached
 * once, a recycled header keeps working. CalendarAdapter sets the button text and hint visibility
 * again on every bind.
 */
package home.calendar.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.necam.mobilemeetings.R
import app.email.domain.inflateView

class CalendarHeaderHolder(parent: ViewGroup, listener: HeaderActionListener) :
    RecyclerView.ViewHolder(parent.inflateView(R.layout.list_item_calendar_header_holder)) {

    init {
        itemView.findViewById<TextView>(R.id.startMeeting).setOnClickListener(StartMeetingClickListener(listener))
        itemView.findViewById<TextView>(R.id.joinMeeting).setOnClickListener(JoinMeetingClickListener(listener))
    }

    interface HeaderActionListener {

        fun onStartMeetingClicked()

        fun onJoinMeetingClicked()
    }

    private class JoinMeetingClickListener(private val listener: HeaderActionListener) : View.OnClickListener {
        override fun onClick(v: View) {
            listener.onJoinMeetingClicked()
        }
    }

    private class StartMeetingClickListener(private val listener: HeaderActionListener) : View.OnClickListener {
        override fun onClick(v: View) {
            listener.onStartMeetingClicked()
        }
    }

}
