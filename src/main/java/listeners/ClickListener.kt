/*
 * One click listener class serves many screens: each public constructor stores its target with a
 * fixed kind code, and onClick casts target back to that type and runs the matching action. Codes
 * 0 to 12 each belong to exactly one constructor.
 */
package listeners

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import app.meeting.screenshareout.ScreenShareOutFragment
import app.meeting.video.MeetingVideoFragment
import app.email.domain.navigateFromFragment
import app.popup.BasePopup
import chat.recipients.AddAttendeeViewHolder
import com.google.android.material.textfield.TextInputLayout
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.gdpr.ConsentActivity
import net.evvotec.anymeeting.ui.common.widgets.views.SearchToolbar
import net.evvotec.anymeeting.ui.features.meeting.annotationtool.view.AnnotationLayout
import net.evvotec.anymeeting.ui.features.meeting.securitysettings.MeetingSecuritySettingsFragment
import net.evvotec.anymeeting.ui.features.meeting.videoout.view.DraggableViewContainer
import net.evvotec.anymeeting.ui.features.settings.features.advancedsettings.AdvancedSettingsFragment
import screenshare.ScreenShareFragment
import ui.attendees.JoinRequestDividerViewHolder

/**
 * The private constructor keeps kind and target paired; building through the typed constructors is
 * what makes the casts in onClick hold.
 */
class ClickListener private constructor(
    @JvmField val kind: Int,
    @JvmField val target: Any
) : View.OnClickListener {

    internal constructor(dividerViewHolder: JoinRequestDividerViewHolder) : this(kind = 4, target = dividerViewHolder)

    constructor(recipientFilterToolBar: SearchToolbar) : this(kind = 1, target = recipientFilterToolBar)

    constructor(inputLayout: TextInputLayout) : this(kind = 2, target = inputLayout)

    constructor(addAttendeeViewHolder: AddAttendeeViewHolder) : this(kind = 5, target = addAttendeeViewHolder)

    constructor(consentActivity: ConsentActivity) : this(kind = 0, target = consentActivity)

    constructor(annotationLayout: AnnotationLayout) : this(kind = 3, target = annotationLayout)

    constructor(popup: BasePopup) : this(kind = 6, target = popup)

    constructor(securitySettingsFragment: MeetingSecuritySettingsFragment) : this(kind = 9, target = securitySettingsFragment)

    constructor(videoFragment: MeetingVideoFragment) : this(kind = 10, target = videoFragment)

    constructor(shareOutFragment: ScreenShareOutFragment) : this(kind = 8, target = shareOutFragment)

    constructor(shareInFragment: ScreenShareFragment) : this(kind = 7, target = shareInFragment)

    internal constructor(fragment: AdvancedSettingsFragment) : this(kind = 12, target = fragment)

    constructor(container: DraggableViewContainer) : this(kind = 11, target = container)

    /**
     * Runs the click action that belongs to [kind] on [target].
     */
    override fun onClick(view: View) {
        // Example: ClickListener(popup) sets kind 6, so a click dismisses that popup; else can
        // only be kind 12, which navigates from advanced settings to debug settings.
        when (kind) {
            0 -> (target as ConsentActivity).let {
                it.setResult(Activity.RESULT_OK, null)
                it.finish()
            }
            // Looks the filter field up by id inside the toolbar on each click and empties it.
            1 -> (target as SearchToolbar).findViewById<EditText>(R.id.recipientFilter).text.clear()
            // If the layout has no EditText nothing happens; otherwise the text is cleared and
            // focus returned so the user can type again.
            2 -> (target as TextInputLayout).editText?.let {
                it.setText(null)
                it.requestFocus()
            }
            3 -> (target as AnnotationLayout).onCloseClicked(view)
            4 -> (target as JoinRequestDividerViewHolder).onOptionsClick(view)
            // onAddClicked is called through the class name, with the holder passed in as an
            // argument.
            5 -> AddAttendeeViewHolder.onAddClicked(target as AddAttendeeViewHolder, view)
            6 -> (target as BasePopup).dismiss()
            7 -> (target as ScreenShareFragment).onOverlayClicked(view)
            8 -> (target as ScreenShareOutFragment).onStopClick(view)
            // Forwards the click by performing a click on the autoLock switch in the fragment's
            // view, so the switch's own listener runs.
            9 -> ((target as MeetingSecuritySettingsFragment).view?.findViewById<View>(R.id.autoLock) as SwitchCompat).performClick()
            10 -> (target as MeetingVideoFragment).onOverlayClicked(view)
            // Delegates to whatever listener the container holds in onChildClick.
            11 -> (target as DraggableViewContainer).onChildClick.onClick(view)
            /*12*/ else -> (target as AdvancedSettingsFragment).navigateFromFragment(R.id.action_advancedSettingsFragment_to_debugSettingsFragment)
        }
    }
}
