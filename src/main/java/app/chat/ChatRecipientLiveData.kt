package app.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.model.MeetingSecuritySettings
import app.util.observer.ObserverDispatcher

/**
 * Emits the chat recipient chosen from the meeting security settings; the source is attached once
 * at construction.
 */
class ChatRecipientLiveData(meetingSecuritySettings: LiveData<MeetingSecuritySettings>) : MediatorLiveData<ChatRecipient>() {

  companion object {
    const val INITIAL_STATE = 0;
  }

  init {
    // No recipient at first: messages go to everyone, and the chat shows that at once.
    value = null
    // The dispatcher receives this live data as its target, so settings updates are relayed
    // through it.
    addSource(meetingSecuritySettings, ObserverDispatcher(this))
  }
}
