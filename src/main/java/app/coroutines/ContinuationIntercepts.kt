@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Creates a coroutine that is launched with a [receiver] and reports to [completion], without intercepting it.
 */
@Suppress("UNCHECKED_CAST")
internal fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    return if (this is BaseContinuationImpl) {
        // Lambdas compiled as continuations can create the coroutine themselves.
        create(receiver, completion)
    } else {
        // Other suspend functions get a hand-built continuation that calls them with the receiver.
        val context = completion.context
        // Only a non-empty context may need interception
        if (context === EmptyCoroutineContext) {
            // A suspend extension runs on the JVM as a plain function taking the receiver and a
            // continuation, so this cast matches its real shape.
            UninterceptedCoroutine(completion as Continuation<Any?>, this as ((Any?, Continuation<Any?>) -> Any?), receiver as Any?)
        } else {
            // The context is kept so intercepted() can find its ContinuationInterceptor.
            InterceptedCoroutine(completion as Continuation<Any?>, context, this as ((Any?, Continuation<Any?>) -> Any?), receiver as Any?)
        }
    }
}

/**
 * Returns this continuation intercepted by its context's interceptor, or itself if it cannot be intercepted.
 */
internal fun <T> Continuation<T>.intercepted() =
    (this as? ContinuationImpl)?.intercepted() as Continuation<T>? ?: this
