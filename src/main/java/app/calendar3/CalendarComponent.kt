package app.calendar3

import androidx.lifecycle.ViewModelProvider

/** The calendar module's object graph, built per host by [CalendarComponentFactory]. */
interface CalendarComponent {
    /** Creates the calendar screen's view model. */
    val viewModelFactory: ViewModelProvider.Factory
}
