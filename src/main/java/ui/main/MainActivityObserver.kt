/*
 * Routes one LiveData's changes to MainActivity, with the constructor's type code choosing the
 * handler. Code 0 starts or stops the conference connection service, 1 to 4 go to named static
 * handlers, and any other code goes to onFlagChanged.
 */
package ui.main

import android.content.Intent
import androidx.lifecycle.Observer
import net.evvotec.anymeeting.ui.MainActivity
import net.evvotec.anymeeting.ui.service.conference.ConferenceConnectionService

class MainActivityObserver(
    private val activity: MainActivity,
    private val type: Int
) : Observer<Any> {
    override fun onChanged(o: Any?) {
        when (type) {
            0 -> {
                // Keeps the conference connection service running only while it is required
                val isStartRequired = o as Boolean
                val intent = Intent(activity, ConferenceConnectionService::class.java)
                if (isStartRequired) {
                    activity.startService(intent)
                } else {
                    activity.stopService(intent)
                }
            }
            // These handlers take a nullable Boolean, whereas the cast in case 0 requires a
            // non-null value.
            1 -> MainActivity.onStatusChanged(activity, o as Boolean?)
            2 -> MainActivity.onConditionChanged(activity, o as Boolean?)
            3 -> MainActivity.onToggleChanged(activity, o as Boolean?)
            4 -> MainActivity.onStateChanged(activity, o as Boolean?)
            else -> MainActivity.onFlagChanged(activity, o as Boolean?)
        }
    }
}
