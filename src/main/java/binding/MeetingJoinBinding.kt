/*
 * Registers itself forever on the binder LiveData at construction and unregisters on the first
 * non-null binder. The action therefore fires once, and the observer does not stay registered
 * after that.
 */
package binding

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import conference.ConferenceServiceBinder

/**
 * Runs [action] once on the conference service's binder: at once when one is bound, else as soon
 * as one is.
 */
class MeetingJoinBinding(
    private val service: LiveData<ConferenceServiceBinder?>,
    private val action: (ConferenceServiceBinder) -> Unit
) : Observer<ConferenceServiceBinder?> {

    init {
        service.observeForever(this)
    }

    override fun onChanged(binder: ConferenceServiceBinder?) {
        if (binder != null) {
            service.removeObserver(this)
            action(binder)
        }
    }
}
