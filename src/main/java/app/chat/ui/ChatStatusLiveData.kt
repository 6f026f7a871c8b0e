/*
 * Merges two LiveData sources into one Boolean, with the constructor mode choosing which callbacks
 * the sources feed and which formula recomputes the value. Each callback stores its newest input
 * in one of two shared flags and then recomputes from both flags. The output therefore tracks the
 * latest value of each source in any arrival order. The flags mean different things in each mode.
 */
package app.chat.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

class ChatStatusLiveData : MediatorLiveData<Boolean> {
    /**
     * Both flags start false, so before a source has emitted, the formula treats that source as
     * false.
     */
    private var hasChatMessages = false
    private var hasUndeliveredMessages = false

    /**
     * [mode] 1 combines an "is empty" and an "is loading" flag into a loading state,
     * 2 into a state where both are set; any other value combines the chat message
     * list and the undelivered message list into an empty state.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(source: LiveData<*>, otherSource: LiveData<*>, mode: Int) : super() {
        when (mode) {
            1 -> {
                // Modes 1 and 2 start at false, but the list mode sets no initial value and stays
                // unset until a list arrives.
                setValue(false)
                addSource(otherSource as LiveData<Boolean>) { onUndeliveredLoadingChanged(it) }
                addSource(source as LiveData<Boolean>) { onChatEmptyChanged(it) }
            }
            2 -> {
                setValue(false)
                addSource(otherSource as LiveData<Boolean>) { onChatLoadingChanged(it) }
                addSource(source as LiveData<Boolean>) { onUndeliveredEmptyChanged(it) }
            }
            else -> {
                addSource(source as LiveData<List<*>>) { onChatListChanged(it) }
                addSource(otherSource as LiveData<List<*>>) { onUndeliveredListChanged(it) }
            }
        }
    }

    private fun onChatLoadingChanged(loading: Boolean) {
        hasChatMessages = loading
        updateBothState()
    }

    private fun onUndeliveredEmptyChanged(unempty: Boolean) {
        hasUndeliveredMessages = unempty
        updateBothState()
    }

    private fun onChatListChanged(chatMessages: List<*>?) {
        hasChatMessages = !chatMessages.isNullOrEmpty()
        updateEmptyState()
    }

    private fun onUndeliveredListChanged(undeliveredChatMessages: List<*>?) {
        hasUndeliveredMessages = !undeliveredChatMessages.isNullOrEmpty()
        updateEmptyState()
    }

    private fun onChatEmptyChanged(unempty: Boolean) {
        hasChatMessages = unempty
        updateLoadingState()
    }

    private fun onUndeliveredLoadingChanged(loading: Boolean) {
        hasUndeliveredMessages = loading
        updateLoadingState()
    }

    private fun updateEmptyState() {
        // True only when both lists are null or empty; one non-empty list makes it false.
        value = !hasChatMessages && !hasUndeliveredMessages
    }

    private fun updateLoadingState() {
        // Example: if otherSource emits true while source has not emitted, the value is true; once
        // source emits true, it turns false.
        value = hasUndeliveredMessages && !hasChatMessages
    }

    private fun updateBothState() {
        value = hasUndeliveredMessages && hasChatMessages
    }
}
