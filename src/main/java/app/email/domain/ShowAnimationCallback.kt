/*
 * Forwards the Boolean it receives to an optional callback; a null callback does nothing.
 */
package app.email.domain

internal class ShowAnimationCallback(
    private val callback: ((Boolean) -> Unit)?,
) : (Boolean) -> Unit {
    override fun invoke(isCancelled: Boolean) {
        callback?.invoke(isCancelled)
    }
}
