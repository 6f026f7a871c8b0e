package app.event

/**
 * Used as a wrapper for data that is exposed via a LiveData that represents an event.
 */
class Event<out T>(val content: T) {

    /**
     * Not synchronized, so consume only from one thread, such as the main thread where observers
     * run.
     */
    private var handled = false

    /** Consume the content if it's not been handled only if the condition returns true.
     * In case the block returns false, you can later try to consume it again.
     */
    fun consumeIf(block: (T)->Boolean) {
        // Null content is never marked handled.
        if (content != null && !handled && block(content)) {
            handled = true
        }
    }

    /**
     * Consume the content if it's not been handled.
     */
    fun consume(block: (T)->Unit) {
        // handled is set before block runs. Null content is marked handled, but block is skipped.
        takeIf { !handled }
            ?.also { handled = true }
            ?.content
            ?.let {
                block(it)
            }
    }
}
