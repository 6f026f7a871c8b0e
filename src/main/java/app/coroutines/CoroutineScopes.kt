/*
 * Builds standalone coroutine scopes. Each call makes its own SupervisorJob with no parent, so the
 * scopes share no cancellation and nothing here cancels them.
 */
package app.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

object CoroutineScopes {
    /** A new scope on the dispatcher; a failing child does not cancel its siblings. */
    fun scopeFor(dispatcher: CoroutineDispatcher): CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcher)
}
