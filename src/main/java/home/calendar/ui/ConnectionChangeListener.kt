/*
 * Click handler that holds its row holder and forwards every click to the holder's listener,
 * ignoring the clicked view.
 */
package home.calendar.ui

import android.view.View

/** The empty row's connect button: hands the tap to the holder's listener. */
class ConnectionChangeListener(private val holder: CalendarEmptyHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        holder.listener.onEmptyActionClicked()
    }
}
