/*
 * Applies meeting state updates to the pager fragment's views. Each instance is registered as a
 * lifecycle Observer for one stream, and its fixed integer type picks the branch in onChanged that
 * casts the value and then changes one widget or passes the value to one fragment method. Nothing
 * is kept here; every effect lands on the fragment, its view tree or Analytics. Branches that use
 * requireView() need updates to arrive while the fragment has a view.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import analytics.Analytics
import app.attendee.AttendeeCountState
import app.notification.domain.MeetingNotification
import app.meeting.observers.ChatTabMediator
import app.meeting.observers.VideoLayoutMode
import app.util.event.Event
import app.meeting.model.SessionEndReason
import app.email.domain.setMarginsOptional
import app.email.domain.setVisible
import com.airbnb.lottie.LottieAnimationView
import com.necam.mobilemeetings.R
import debugoverlay.DebugOverlayData
import net.evvotec.anymeeting.ui.common.widgets.views.CounterImageView
import net.evvotec.anymeeting.ui.features.meeting.pager.view.NotificationsContainer

// Applies one kind of meeting state update to the fragment's views; [type] selects which one.
class PagerObserver(private val fragment: PagerMeetingFragment, private val type: Int) : Observer<Any?> {
    /**
     * A value of the wrong type throws ClassCastException at the cast, as does null for the
     * non-null casts. Branches using requireView() throw IllegalStateException when the fragment
     * has no view, while branches 10, 12 and 13 use the nullable view and do nothing instead.
     */
    override fun onChanged(t: Any?) {
        when (type) {
            0 -> fragment.onPageListChanged(t as VideoLayoutMode)
            1 -> {
                val enabled = t as Boolean
                fragment.requireView().findViewById<ImageView>(R.id.toggleMicrophoneButton).isEnabled = enabled
            }
            2 -> {
                val offCam = t as Boolean
                // The camera button is selected while the camera is on, so true (camera off)
                // clears the selection.
                fragment.requireView().findViewById<LottieAnimationView>(R.id.toggleCameraButton).isSelected = !offCam
            }
            3 -> {
                val canManage = t as Boolean
                fragment.requireView().findViewById<LottieAnimationView>(R.id.toggleCameraButton).isEnabled = canManage
            }
            4 -> {
                val disabled = t as Boolean
                val view = fragment.requireView().findViewById<View>(R.id.hintActionsDisabled)
                view.visibility = if (disabled) View.VISIBLE else View.GONE

                val inner = fragment.requireView().findViewById<LinearLayout>(R.id.buttonsPanelInnerLayout)
                // Disabled actions shift the inner button panel by the meeting_buttons_shift
                // dimension, passing its negative as top and itself as bottom: a 24 px dimension
                // gives top -24 and bottom 24, while enabled passes 0 for both.
                val innerMarginY = if (disabled) inner.resources.getDimensionPixelSize(R.dimen.meeting_buttons_shift) else 0
                inner.setMarginsOptional(top = -innerMarginY, bottom = innerMarginY)
            }
            5 -> {
                val busy = t as Boolean
                val button = fragment.requireView().findViewById<LottieAnimationView>(R.id.toggleCameraButton)
                // While busy, the loader animation replaces the camera icon; afterwards the
                // animation is cancelled, then the button_selector_camera image is set back.
                if (busy) {
                    button.setAnimation(R.raw.dots_loader)
                    button.playAnimation()
                } else {
                    button.cancelAnimation()
                    button.setImageResource(R.drawable.button_selector_camera)
                }
            }
            6 -> fragment.onButtonsPanelVisibilityChanged(t as Boolean)
            7 -> {
                // Nullable cast: a null notification is handed to the container as is.
                val notification = t as MeetingNotification?
                fragment.requireView().findViewById<NotificationsContainer>(R.id.notificationsContainer)
                    .setNotification(notification)
            }
            8 -> {
                val show = t as Boolean
                fragment.requireView().findViewById<View>(R.id.lowBandwidthLayout).visibility =
                    if (show) View.VISIBLE else View.GONE
                // The event is logged for every true value delivered, including repeated ones, and
                // never when the panel is hidden.
                if (show) Analytics.logEvent("Mobile App - Meeting Modes - Poor Connection Panel shown")
            }
            9 -> fragment.showMeetingEndingDialog(t as Event<SessionEndReason>)
            10 -> {
                val attendeeInfo = t as AttendeeCountState
                // The request count reaches Analytics on every update, even when the fragment is
                // detached and the view step below is skipped.
                Analytics.setRequestCount(attendeeInfo.requestCount)
                val color = attendeeInfo.requestCount > 0
                fragment.context?.let { ctx ->
                    fragment.view?.findViewById<CounterImageView>(R.id.attendees)?.apply {
                        // Pending requests take priority: requestCount 3 with attendeeCount 10
                        // shows a red indicator and the count 3, while requestCount 0 shows a
                        // transparent indicator and the count 10.
                        setIndicatorColor(if (color) ctx.getColor(R.color.tab_bg_red) else Color.TRANSPARENT)
                        setCount(if (color) attendeeInfo.requestCount else attendeeInfo.attendeeCount)
                    }
                }
            }
            11 -> fragment.onEmojiEnabledChanged(t as Boolean)
            12 -> {
                val chatIcon = t as ChatTabMediator.ChatIcon
                fragment.view?.findViewById<ImageView>(R.id.chat)?.apply {
                    setImageResource(chatIcon.iconId)
                    // The accessibility description is resolved from the same ChatIcon, so the
                    // icon and its spoken label change together.
                    contentDescription = context.getString(chatIcon.descriptionId)
                }
            }
            13 -> {
                // Here the value is a drawable resource id, not a drawable.
                val notesIcon = t as Int
                fragment.view?.findViewById<ImageView>(R.id.notes)?.apply {
                    setImageDrawable(ContextCompat.getDrawable(context, notesIcon))
                }
            }
            14 -> {
                val state = t as DebugOverlayData
                // When the debug overlay is enabled, its toggle icon follows isOpened and the
                // stats text is refreshed even while the stats view is hidden; when it is
                // disabled, only the overlay container is hidden.
                if (state.isEnabled) {
                    fragment.requireView().findViewById<View>(R.id.debugOverlay).setVisible(true)
                    fragment.requireView().findViewById<ImageView>(R.id.debugToggleOverlay).apply {
                        setImageResource(if (state.isOpened) R.drawable.ic_debug_close else R.drawable.ic_debug_open)
                    }
                    fragment.requireView().findViewById<View>(R.id.debugStats).setVisible(state.isOpened)
                    fragment.requireView().findViewById<TextView>(R.id.debugStats).text = state.text
                } else {
                    fragment.requireView().findViewById<View>(R.id.debugOverlay).setVisible(false)
                }
            }
            15 -> {
                // True blocks swiping between pages; false lets the user swipe again.
                fragment.requireView().findViewById<ViewPager2>(R.id.pager).isUserInputEnabled = !(t as Boolean)
            }
            16 -> fragment.onFullscreenChanged(t as Boolean)
            17 -> {
                val show = t as Boolean
                fragment.requireView().findViewById<View>(R.id.talkingIndicatorContainer).visibility =
                    if (show) View.VISIBLE else View.GONE
            }
            18 -> {
                val pagingIndicatorVisible = t as Boolean
                fragment.requireView().findViewById<View>(R.id.pagingIndicator).visibility =
                    if (pagingIndicatorVisible) View.VISIBLE else View.GONE
            }
            19 -> fragment.onUnreadCountChanged(t as Int)
            20 -> fragment.onScreenShareStateChanged(t as Boolean)
            21 -> fragment.onPagesChanged(t as Int)
            else -> {
                // Any type outside 0 to 21 lands here and reads the value as microphone enabled;
                // the button is selected while the microphone is off.
                val micEnabled = t as Boolean
                fragment.requireView().findViewById<ImageView>(R.id.toggleMicrophoneButton).isSelected = !micEnabled
            }
        }
    }
}
