/*
 * Handles clicks on the chat screen. Type 0 opens the recipients screen, and any other type clicks
 * the fragment's send button for the user, if the fragment still has a view.
 */
package bralano

import android.view.View
import app.email.domain.navigateFromFragment
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.chat.BralaNoFragment

// type selects which action a click on the view triggers
class ChatClickListener(val fragment: BralaNoFragment, val type: Int): View.OnClickListener {
    override fun onClick(view: View) {
        when(type){
            0 -> { fragment.navigateFromFragment(R.id.action_bralaNoFragment_to_bralaNoRecipientsFragment) }
            else -> fragment.view?.findViewById<View>(R.id.sendButton)?.performClick()
        }
    }
}
