/*
 * Keeps a context and an event sink set by init, and logs each tracked event with the current
 * screen orientation attached as its only parameter.
 */
package app.calendar4

import android.content.Context
import android.content.res.Configuration
import app.calendar.EventSink

object Analytics {

    private var appContext: Context? = null
    private var analytics: EventSink? = null


    fun init(appContext: Context, calendarAnalytics: EventSink) {
        this.appContext = appContext
        this.analytics = calendarAnalytics
    }

    fun trackEvent(event: String) {

        val params = mutableMapOf<String, String>()

        // Before init, or with no configuration, the event is dropped, and any orientation other
        // than portrait is reported as landscape.
        val orientation = appContext?.resources?.configuration?.let {
            if (it.orientation == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscape"
        } ?: return

        params["orientation"] = orientation
        analytics?.log(event, params)
    }
}
