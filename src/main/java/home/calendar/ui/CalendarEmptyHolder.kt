/*
 * The list row shown when there is nothing to list. CalendarAdapter sets its image, text and
 * connect action on each bind.
 */
package home.calendar.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.necam.mobilemeetings.R
import app.email.domain.inflateView

class CalendarEmptyHolder(parent: ViewGroup, val listener: EmptyStateListener) :
    RecyclerView.ViewHolder(parent.inflateView(R.layout.list_item_calendar_empty)) {

    interface EmptyStateListener {

        fun onEmptyActionClicked()
    }

}
