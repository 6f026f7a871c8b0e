/*
 * Shows at most one meeting notification at a time, as a toast view chosen by the notification's
 * type. setNotification compares the new notification with the stored one and clears or fades out
 * the old view. It then builds the new view from the type-specific data and wires clicks on the
 * listed ids to the listener from setClickListener. Views fade in only when the type changes, so
 * updates of the same kind swap the toast without animation.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.necam.mobilemeetings.R
import app.email.domain.fadeIn
import app.email.domain.fadeOut
import app.email.domain.loadAvatar
import app.notification.domain.ChatNotificationData
import app.notification.domain.JoinRequestNotificationData
import app.notification.domain.MeetingNotification

class NotificationsContainer(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * The position argument receives the clicked view's id from clickableViews, not an index.
     */
    fun interface OnNotificationClickListener {
        fun onNotificationClicked(type: MeetingNotification.NotificationType, position: Int)
    }

    /**
     * Holds the last notification passed in; an equal one skips rebuilding.
     */
    private var notification: MeetingNotification? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    /**
     * attachToRoot is false, so the view gets this layout's params but is only added later by
     * addView.
     */
    private fun inflateLayout(layoutId: Int): View {
        return LayoutInflater
                .from(context)
                .inflate(layoutId, this, false)
    }

    fun setNotification(notification: MeetingNotification?) {
        if (this.notification == notification) {
            return
        }
        val oldNotification = this.notification
        // Null counts as a type here, so going from nothing to a notification, or back, also
        // animates.
        val animate = oldNotification?.type != notification?.type

        this.notification = notification
        // Clearing fades the current toast out and removes it afterwards. A new notification
        // instead drops all children at once, including a toast that is still fading out.
        if (notification == null) {
            getChildAt(0)?.also { child ->
                child.fadeOut { removeView(child) }
            }
        } else {
            removeAllViews()
        }

        notification?.also { notif ->
            val view = when (notif.type) {
                MeetingNotification.NotificationType.ERROR,
                MeetingNotification.NotificationType.PRIVATE_CHAT_MESSAGE_ERROR -> {
                    val view = inflateLayout(R.layout.toast_red)
                    view.findViewById<TextView>(R.id.text).apply {
                        // data is untyped; a value of another type leaves the text null rather
                        // than throwing.
                        this.text = notif.data as? String
                    }
                    view
                }
                MeetingNotification.NotificationType.VOLUME -> {
                    val view = inflateLayout(R.layout.toast_volume)
                    view.findViewById<ImageView>(R.id.toastImage)?.apply {
                        // Anything other than an Int falls back to resource id 0.
                        setImageResource(notif.data as? Int ?: 0)
                    }
                    view
                }
                MeetingNotification.NotificationType.CHAT_MESSAGE -> {
                    val chatData = notif.data as? ChatNotificationData
                    val view = inflateLayout(R.layout.toast_chat_message)
                    view.findViewById<TextView>(R.id.title).apply {
                        this.text = chatData?.name
                    }
                    view.findViewById<TextView>(R.id.subtitle).apply {
                        this.text = chatData?.text
                    }
                    view.findViewById<TextView>(R.id.messageDirection).apply {
                        isVisible = chatData?.isPrivate == true
                    }
                    view.findViewById<ImageView>(R.id.avatar).apply {
                        loadAvatar(chatData?.avatar)
                    }
                    view
                }
                MeetingNotification.NotificationType.JOIN_REQUEST -> {
                    val requestData = notif.data as? JoinRequestNotificationData
                    val view = inflateLayout(R.layout.toast_join_request)
                    view.findViewById<TextView>(R.id.subtitle).apply {
                        this.text = requestData?.text
                    }
                    view.findViewById<ImageView>(R.id.avatar).apply {
                        loadAvatar(requestData?.avatar)
                    }
                    view
                }
                else -> {
                    val view = inflateLayout(R.layout.toast_gray)
                    view.findViewById<TextView>(R.id.text).apply {
                        this.text = notif.data as? String
                    }
                    view
                }
            }
            // The listener is read at click time, so one set after the toast was built still
            // receives the clicks.
            notif.clickableViews?.forEach { position ->
                view.findViewById<View>(position)?.setOnClickListener {
                    clickListener?.onNotificationClicked(notif.type, position)
                }
            }
            addView(view)
            if (animate) {
                view.fadeIn()
            }
        }
    }

    private var clickListener: OnNotificationClickListener? = null

    fun setClickListener(listener: OnNotificationClickListener?) {
        this.clickListener = listener
    }
}
