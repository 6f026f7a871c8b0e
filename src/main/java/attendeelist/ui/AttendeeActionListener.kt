/*
 * Handles a tap on one item of an attendee's bottom sheet, choosing its behaviour by an integer
 * action code fixed at construction. The mute code hands the attendee, sheet and view to the
 * fragment. Every other code is treated as removal: it logs an analytics event, asks for
 * confirmation through a message dialog and then closes the sheet.
 */
package attendeelist.ui

import android.os.Bundle
import android.view.View
import analytics.Analytics
import app.attendee.AttendeeItem
import app.dialog2.MessageDialog
import app.email.domain.showDialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.attendeelist.AttendeeFragment

internal class AttendeeActionListener(
    private val fragment: AttendeeFragment,
    private val sheet: BottomSheetDialog?,
    private val attendee: AttendeeItem,
    private val action: Int,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (action) {
            // The view is force-unwrapped, so a null view throws here instead of reaching the
            // fragment.
            MUTE -> fragment.onMuteSheetItemClick(attendee, sheet, view!!)
            else -> {
                Analytics.logEvent("Mobile App - Meeting Attendees - Tap on Remove Attendee in a Sheet") {
                    putString("current_user", attendee.isCurrentUser.toString())
                }
                // When the fragment has no context (not attached), no dialog is shown, but the
                // sheet is still dismissed below.
                fragment.context?.let { context ->
                    MessageDialog.newInstance(
                        context,
                        "dialog_confirm_kick",
                        fragment.getString(R.string.confirmation_kick_user, attendee.name),
                        titleResId = null,
                        positiveButtonResId = R.string.button_remove,
                        negativeButtonResId = R.string.button_cancel,
                        styleResId = R.style.AlertDialogCustom_RedPositiveButton,
                        data = Bundle().apply {
                            // Uses the same bundle key as the mute confirmation built in
                            // AttendeeViewModel.
                            putString("KEY_ATTENDEE_ID", attendee.id)
                        }
                    ).showDialogFragment(fragment)
                }
                sheet?.dismiss()
            }
        }
    }

    companion object {
        /**
         * Only MUTE is compared in onClick, so REMOVE and any other value take the removal path.
         */
        const val MUTE = 0
        const val REMOVE = 1
    }
}
