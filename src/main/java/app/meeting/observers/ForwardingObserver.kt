package app.meeting.observers

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class ForwardingObserver(private val owner: MutableLiveData<Boolean>, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            // Kind 0 forwards the mic's muted Boolean; any other kind casts a Boolean without a
            // check and passes only true.
            0 -> owner.value = value as Boolean
            else -> if (value as Boolean) {
                owner.value = true
            }
        }
    }
}
