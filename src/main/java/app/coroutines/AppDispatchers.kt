/*
 * Maps the app's named dispatchers onto kotlinx ones: IO for both the io and network work,
 * Default, the main thread, and a one-lane view of IO for ordered background work.
 */
package app.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * The dispatchers the app's work runs on, named by purpose.
 */
@OptIn(ExperimentalCoroutinesApi::class)
object AppDispatchers {
    /** Blocking file and stream work. */
    val io: CoroutineDispatcher get() = Dispatchers.IO

    /** Blocking REST calls; they share the IO threads. */
    val network: CoroutineDispatcher get() = Dispatchers.IO

    /**
     * One task at a time, in order: meeting server events and peer disposal must not overtake
     * each other.
     */
    private val background: CoroutineDispatcher by lazy { Dispatchers.IO.limitedParallelism(1) }

    /**
     * Function form of the io property; both return Dispatchers.IO.
     */
    fun io(): CoroutineDispatcher = io

    fun default(): CoroutineDispatcher = Dispatchers.Default

    /**
     * limitedParallelism(1) runs at most one task at a time on IO's threads, though not always on
     * the same thread. The view is created on the first call.
     */
    fun background(): CoroutineDispatcher = background

    /** The main thread, for work that touches views or LiveData. */
    fun dispatcher(): CoroutineDispatcher = Dispatchers.Main
}
