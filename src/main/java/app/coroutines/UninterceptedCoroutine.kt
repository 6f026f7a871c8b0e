@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

/**
 * The simplest [Continuation] implementation -- no interception, no decorations, no context.
 * It stores the [block] of code to run with [receiver] to properly execute [invokeSuspend].
 */
internal class UninterceptedCoroutine(
    completion: Continuation<Any?>,
    private val block: (Any?, Continuation<Any?>) -> Any?,
    private val receiver: Any?,
) : RestrictedContinuationImpl(completion) {
    /**
     * 0 means not started, 1 means block returned or suspended, and 2 means done.
     */
    private var label = 0
    override fun invokeSuspend(result: Result<Any?>) = when (label) {
        0 -> {
            label = 1
            // A failure passed to the first resume is rethrown before block runs.
            result.throwOnFailure()
            // If block suspends, its later result arrives through resume in state 1.
            block(receiver, this)
        }
        1 -> {
            label = 2
            result.getOrThrow()
        }
        else -> error("This coroutine had already completed")
    }
}
