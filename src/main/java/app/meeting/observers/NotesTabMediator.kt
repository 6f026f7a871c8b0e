/*
 * Derives notes tab state from two sources in one of three roles, reusing the same two flags with
 * a different meaning in each role. The declared Event<Boolean> type fits only the default role,
 * as kinds 1 and 2 write a Boolean and a drawable id through unchecked casts, so observers must
 * read values according to the kind.
 */
package app.meeting.observers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.model.MeetingSecuritySettings
import app.util.event.Event
import com.necam.mobilemeetings.R

/**
 * Serves three roles selected by [kind]: 1 posts whether neither source is true,
 * 2 emits the notes tab icon, any other value emits an [Event] telling whether the notes are shown.
 */
class NotesTabMediator(firstSource: LiveData<*>, secondSource: LiveData<*>, kind: Int) : MediatorLiveData<Event<Boolean>>() {

    private var isFullscreen = false
    private var isContentHidden = false

    init {
        when (kind) {
            1 -> {
                addSource(firstSource) {
                    isFullscreen = it as Boolean
                    updateNotesEnabled()
                }
                addSource(secondSource) {
                    isContentHidden = it as Boolean
                    updateNotesEnabled()
                }
            }
            2 -> {
                // Until settings arrive the flag is true, but no icon is emitted before either
                // source fires.
                isContentHidden = true
                addSource(firstSource) {
                    // Here the flag means notes are allowed; null settings give false and so the
                    // disabled icon.
                    isContentHidden = (it as MeetingSecuritySettings?)?.canUseMeetingNotes ?: false
                    updateNotesIcon()
                }
                addSource(secondSource) {
                    isFullscreen = it == true
                    updateNotesIcon()
                }
            }
            else -> {
                addSource(firstSource) {
                    isContentHidden = it != null
                    updateNotesVisibility()
                }
                addSource(secondSource) {
                    isFullscreen = it as Boolean
                    updateNotesVisibility()
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun updateNotesIcon() {
        (this as MediatorLiveData<Any>).value = if (isContentHidden && !isFullscreen) {
            R.drawable.ic_tab_notes
        } else {
            R.drawable.ic_tab_notes_disabled
        }
    }

    private fun updateNotesVisibility() {
        val shouldShow = isContentHidden && !isFullscreen
        // A new Event is set only when the shown state changes; the first update always sets one
        // because the value starts null.
        if (value?.content != shouldShow)
            value = Event(shouldShow)
    }

    @Suppress("UNCHECKED_CAST")
    private fun updateNotesEnabled() {
        (this as MediatorLiveData<Any>).postValue(!isContentHidden && !isFullscreen)
    }
}
