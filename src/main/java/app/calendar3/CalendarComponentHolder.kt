/*
 * A process-wide slot; reading component before any assignment throws
 * UninitializedPropertyAccessException.
 */
package app.calendar3

/** The calendar component in use; the calendar fragment installs it when it attaches. */
object CalendarComponentHolder {
    lateinit var component: CalendarComponent
}
