/*
 * Routes LiveData updates for the meeting notes screen by the constructor's id. Id 0 shows or
 * hides the progress bar, and id 1 passes FirebaseInfo to the notes web view. Any other id treats
 * the value as security settings and leaves the screen with a toast when notes are disallowed.
 * Each branch casts the value unchecked, so an id paired with the wrong value type throws.
 */
package app.meeting.notes

import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.necam.mobilemeetings.R
import app.email.domain.popBackStack
import app.email.domain.showToastResource
import app.firebase.FirebaseInfo
import app.meeting.model.MeetingSecuritySettings
import net.evvotec.anymeeting.ui.features.meeting.notes.MeetingNotesFragment
import net.evvotec.anymeeting.ui.features.meeting.notes.view.NotesWebView

class MeetingNotesObserver(
    @JvmField val fragment: MeetingNotesFragment,
    @JvmField val id: Int,
) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        when (id) {
            0 -> {
                val loading = value as Boolean
                fragment.view?.findViewById<ProgressBar>(R.id.progress)!!.isVisible = loading
            }
            1 -> {
                // A null FirebaseInfo returns early and leaves the web view unchanged.
                val info: FirebaseInfo = (value as FirebaseInfo?) ?: return
                fragment.view?.findViewById<NotesWebView>(R.id.webView)?.initFirebase(info)
            }
            else -> {
                val security = value as MeetingSecuritySettings
                if (!security.canUseMeetingNotes) {
                    with(fragment){
                        popBackStack()
                        context?.showToastResource(R.string.meeting_notes_disabled_security)
                    }
                }
            }
        }
    }
}
