/*
 * Fills one attendee row from an AttendeeItem and forwards taps to the adapter's listener. bind
 * sets the avatar, host crown, name, join progress and microphone state, then installs listeners
 * on the microphone button and on the whole row. The two click methods relay the item to the
 * listener's mute or attendee callback. Views are looked up by id on every bind, so a recycled
 * holder is rewritten in full each time.
 */
package ui.attendees

import android.telephony.PhoneNumberUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.attendee.AttendeeItem
import app.email.domain.inflateView
import app.email.domain.loadAvatar
import com.necam.mobilemeetings.R
import java.util.Locale
import attendeelist.ui.AttendeeAdapter

internal class AttendeeViewHolder(parent: ViewGroup, private val listener: AttendeeAdapter.AttendeeListListener) :
    RecyclerView.ViewHolder(parent.inflateView(R.layout.list_item_attendee)) {

    fun onMicrophoneClick(attendee: AttendeeItem, v: View) {
        listener.onAttendeeMuteClick(attendee)
    }

    fun onAttendeeClick(attendee: AttendeeItem, v: View) {
        listener.onAttendeeClick(attendee)
    }

    fun bind(attendeeItem: AttendeeItem?, enabled: Boolean) {
        // A null item leaves the row exactly as it was last bound.
        if (attendeeItem == null) return
        itemView.isEnabled = enabled

        val avatar = itemView.findViewById<ImageView>(R.id.attendeeAvatar)
        avatar.loadAvatar(attendeeItem.avatar)
        itemView.findViewById<View>(R.id.attendeeHostCrown).visibility = if (attendeeItem.isHost) View.VISIBLE else View.GONE

        val title = itemView.findViewById<TextView>(R.id.attendeeName)
        val titleBuilder = StringBuilder()
        if (attendeeItem.isPhoneUser) {
            // Phone users' names are formatted as phone numbers for the device's country, and the
            // raw name is used if formatting returns null.
            titleBuilder.append(PhoneNumberUtils.formatNumber(attendeeItem.name, Locale.getDefault().country) ?: attendeeItem.name)
        } else {
            titleBuilder.append(attendeeItem.name)
        }

        // Suffixes are collected as string resources and joined, so the title becomes the name, a
        // space and the suffixes in parentheses; several suffixes would be separated by ", ".
        val extra = mutableListOf<Int>()
        if (attendeeItem.isCurrentUser) {
            extra.add(R.string.attendee_you)
        }
        if (extra.isNotEmpty()) {
            titleBuilder.append(" ")
            titleBuilder.append(extra.joinToString(prefix = "(", postfix = ")") {
                itemView.context.getString(it)
            })
        }
        title.text = titleBuilder.toString()

        val progressBar = itemView.findViewById<ProgressBar>(R.id.joinProgress)
        // The spinner stays visible until the attendee is connected, while the microphone button
        // below appears only once they are.
        progressBar.isGone = attendeeItem.isConnected

        val screenShare = itemView.findViewById<ImageView>(R.id.screenShareIndicator)
        screenShare.isVisible = attendeeItem.isSharingScreen

        val microphoneButton = itemView.findViewById<ImageButton>(R.id.microphoneButton)
        microphoneButton.isVisible = attendeeItem.isConnected
        microphoneButton.setImageResource(if (attendeeItem.isPhoneUser) R.drawable.mic_phone_caller_btn else R.drawable.mic_btn)
        // The current user's own microphone stays clickable even when the row itself is disabled.
        microphoneButton.isEnabled = enabled || attendeeItem.isCurrentUser
        // Selected means unmuted, and activated means talking while unmuted, so a muted attendee
        // who is talking is not highlighted.
        microphoneButton.isSelected = !attendeeItem.isAudioMuted
        if (attendeeItem.isTalking && !attendeeItem.isAudioMuted)
            microphoneButton.isActivated = true
        else
            microphoneButton.isActivated = false

        // Both listeners are replaced on every bind so they hold the item now shown; the last
        // argument differs for the microphone button (0) and the row (1).
        itemView.findViewById<ImageButton>(R.id.microphoneButton).setOnClickListener(ConnectionChangeListener(this, attendeeItem, 0))
        itemView.setOnClickListener(ConnectionChangeListener(this, attendeeItem, 1))
    }
}
