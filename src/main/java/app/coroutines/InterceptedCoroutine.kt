/*
 * Runs a receiver-taking suspend block as a continuation that keeps its coroutine context, so
 * intercepted() can wrap it with that context's interceptor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class InterceptedCoroutine(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    private val block: (Any?, Continuation<Any?>) -> Any?,
    private val receiver: Any?,
) : ContinuationImpl(completion, context) {
    private var label = 0
    /**
     * Label 0 starts the block; if it suspends, the next resume arrives at label 1 and returns its
     * result; any later resume throws.
     */
    override fun invokeSuspend(result: Result<Any?>) = when (label) {
        0 -> {
            label = 1
            result.throwOnFailure()
            block(receiver, this)
        }
        1 -> {
            label = 2
            result.getOrThrow()
        }
        else -> error("This coroutine had already completed")
    }
}
