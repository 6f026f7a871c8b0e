package app.meeting.observers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

// Serves two roles: kind 1 observes through ForwardingObserver, any other kind through ChangeObserver
class MuteStatusMediator(audioMuted: LiveData<Boolean>, userMuted: LiveData<Boolean>, kind: Int) : MediatorLiveData<Boolean>() {

  /**
   * Kind 1 forwards source values; other kinds only ever set true.
   */
  init {
    if (kind != 1) {
      addSource(audioMuted, ChangeObserver(this, 0))
      addSource(userMuted, ChangeObserver(this, 1))
    } else {
      addSource(audioMuted, ForwardingObserver(this, 0))
      addSource(userMuted, ForwardingObserver(this, 1))
    }
  }

}
