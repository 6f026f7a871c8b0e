/*
 * A fixed row that only inflates its layout. CalendarAdapter shows two of them for a connected
 * calendar with no meetings.
 */
package home.calendar.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.necam.mobilemeetings.R
import app.email.domain.inflateView

class CalendarPlaceholderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflateView(R.layout.list_item_calendar_placeholder))
