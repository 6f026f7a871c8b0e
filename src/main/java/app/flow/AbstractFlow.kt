package app.flow

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.internal.SafeCollector

/**
 * Base flow whose collect cannot be overridden, so every subclass emits through a SafeCollector
 * tied to the collecting coroutine's context.
 */
abstract class AbstractFlow<T> : Flow<T> {
    final override suspend fun collect(collector: FlowCollector<in T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            collectFlow(safeCollector)
        } finally {
            // Runs even when collectFlow throws or is cancelled, so the intercepted continuation is
            // always released.
            safeCollector.releaseIntercepted()
        }
    }

    // Emits this flow's values into the given (safe) collector.
    public abstract suspend fun collectFlow(collector: FlowCollector<in T>)
}
