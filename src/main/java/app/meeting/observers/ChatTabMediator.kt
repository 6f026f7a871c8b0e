/*
 * Combines unread messages, meeting security settings and the end-to-end encryption flag into the
 * chat tab icon and its content description. Each source stores one flag and then recomputes the
 * icon from all three, so the latest value of every source counts.
 */
package app.meeting.observers

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.model.MeetingSecuritySettings
import app.util.event.distinctUntilChanged2
import com.necam.mobilemeetings.R

class ChatTabMediator(
        hasUnreadMessages: LiveData<Boolean>,
        meetingSecuritySettings: LiveData<MeetingSecuritySettings?>,
        endToEndEncryptionEnabled: LiveData<Boolean?>
) : MediatorLiveData<ChatTabMediator.ChatIcon>() {

    init {
        addSource(hasUnreadMessages.distinctUntilChanged2()) {
            hasNewMessages = it
            updateChatIcon()
        }
        addSource(meetingSecuritySettings) {
            chatEnabled = it?.canUseBralaNo ?: false
            updateChatIcon()
        }
        addSource(endToEndEncryptionEnabled) {
            chatUnread = it == true
            updateChatIcon()
        }
    }

    private var hasNewMessages = false
    private var chatUnread = false
    /**
     * Starts true, so chat is treated as enabled until security settings arrive.
     */
    private var chatEnabled = true

    private fun updateChatIcon() {
        // Checked in order: with chat allowed and chatUnread false, unread messages pick the
        // new-messages icon, otherwise the plain one; a true encryption flag or disallowed chat
        // gives the disabled icon.
        value = when {
            chatEnabled && !chatUnread && hasNewMessages -> ChatIcon(
                    R.drawable.ic_chat_new_messages,
                    R.string.cd_chat_new_messages
            )
            chatEnabled && !chatUnread -> ChatIcon(R.drawable.ic_tab_chat, R.string.cd_chat)
            else -> ChatIcon(R.drawable.ic_tab_chat_disabled, R.string.cd_chat_disabled)
        }
    }

    data class ChatIcon(@DrawableRes val iconId: Int, @StringRes val descriptionId: Int)
}
