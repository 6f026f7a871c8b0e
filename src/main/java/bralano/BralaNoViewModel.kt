/*
 * Gives the chat screen its meeting chat data as LiveData: messages, participant state, status
 * mediators that also take the connecting state, permissions from the video layout, and the
 * selected recipient. All derived values are built once at construction from the interactors'
 * sources. selectRecipient hands the choice to the same interactor whose selectedItem feeds
 * recipient, recipientName and hasRecipient.
 */
package bralano

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.chat.ChatMessage
import app.chat.ChatRecipient
import app.chat.UndeliveredChatMessage
import app.chat.ui.ChatStatusLiveData
import app.chat.ui.NotificationsLiveData
import app.domain.meeting.MeetingConfigInteractor
import app.domain.meeting.MeetingInteractor
import app.util.event.map2

class BralaNoViewModel(
    val meetingInteractor: MeetingInteractor,
    configInteractor: MeetingConfigInteractor
) : ViewModel() {
    val chatRecipientSource = NotificationsLiveData(meetingInteractor.meetingControls)
    val messages: LiveData<List<ChatMessage>> = meetingInteractor.messages
    val participants: LiveData<List<UndeliveredChatMessage>> = meetingInteractor.state
    /**
     * chatStatus combines messages and participants. Both public mediators below wrap it together
     * with the connecting state and differ only in their last integer argument.
     */
    private val chatStatus = ChatStatusLiveData(this.messages, participants, 0)
    val chatStateMediator: ChatStatusLiveData = ChatStatusLiveData(chatStatus, meetingInteractor.connecting, 1)
    val recipientStateMediator: ChatStatusLiveData = ChatStatusLiveData(chatStatus, meetingInteractor.connecting, 2)
    private val videoLayout = configInteractor.observeVideoLayout()
    val chatEnabled: LiveData<Boolean> = videoLayout.map2 { it.canUseBralaNo }
    val privateChatEnabled: LiveData<Boolean> = videoLayout.map2 { it.canUseMeetingPrivateChat }
    val recipient = meetingInteractor.selectedItem
    /**
     * This is null when no recipient is selected, and hasRecipient maps that same null to false.
     */
    val recipientName = recipient.map2 { it?.name }
    val hasRecipient = recipient.map2 { it != null }

    fun selectRecipient(recipient: ChatRecipient?) = meetingInteractor.selectItem(recipient)
}
