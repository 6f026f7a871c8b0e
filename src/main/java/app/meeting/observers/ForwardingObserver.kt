package app.meeting.observers

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.meeting.model3.MuteState

class ForwardingObserver(private val owner: MutableLiveData<Boolean>, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            // Kind 0 expects a MuteState; any other kind expects a Boolean and casts without a
            // check.
            0 -> owner.value = (value as MuteState).isAudioMuted
            else -> if (value as Boolean) {
                owner.value = true
            }
        }
    }
}
