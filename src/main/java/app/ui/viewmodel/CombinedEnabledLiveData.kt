package app.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.auth.UserInfo

class CombinedEnabledLiveData(
    data: LiveData<*>?,
    userInfo: LiveData<UserInfo?>,
    flags: Int,
) : MediatorLiveData<Boolean>() {

    private var enabled = false
    private var suppressed = false

    init {
        // The suppression source, when given, feeds suppressed; without one it stays false and
        // the result depends on the user info alone.
        data?.let { addSource(it, ValueObserver(this, 0)) }
        addSource(userInfo) {
            onStatusChanged(it)
        }
    }

    fun onStatusChanged(status: UserInfo?) {
        // A null user info counts as disabled.
        enabled = status?.hasCalendarIntegration == true
        update()
    }

    fun onSuppressedChanged(suppressed: Boolean) {
        this.suppressed = suppressed
        update()
    }

    private fun update() {
        // Emits true only when not suppressed and calendar integration is present.
        value = !suppressed && enabled
    }
}
