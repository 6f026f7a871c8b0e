package home.calendar.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.necam.mobilemeetings.R
import extensions.inflate

/**
 * A static filler row with no bind step. The adapter shows two of them while the calendar is
 * connected but has no meetings.
 */
class CalendarPlaceholderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.list_item_calendar_placeholder))
