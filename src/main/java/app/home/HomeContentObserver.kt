/*
 * Applies home-screen LiveData values to the fragment's views. The integer code passed in when the
 * observer is created selects which view a value goes to. The value arrives untyped and is cast to
 * what that code expects.
 */
package app.home

import androidx.lifecycle.Observer
import com.necam.mobilemeetings.R
import kotlinx.android.synthetic.main.fragment_home_content.*

class HomeContentObserver(
    val fragment: HomeContentFragment,
    val action: Int
) : Observer<Any?> {

    override fun onChanged(o: Any?) {
        when (action) {
            0 -> {
                // A null value here would fail the cast to Boolean and throw.
                val hasActiveMeeting = o as Boolean
                if (hasActiveMeeting) {
                    fragment.startBtn.setText(R.string.profile_enter_active)
                } else {
                    fragment.startBtn.setText(R.string.profile_meeting_start)
                }
            }

            1 -> fragment.meetingUrl.text = o as String?

            2 -> fragment.phone.text = o as String?

            else -> {
                // When the dial-in details are null, the listener is removed so tapping the phone
                // view does nothing. Otherwise a tap dials that string.
                val number = o as String?
                if (number != null) {
                    fragment.phone.setOnClickListener(DispatchingClickListener(fragment, number))
                } else {
                    fragment.phone.setOnClickListener(null)
                }
            }
        }
    }

}
