/*
 * A single-method functional interface, so Kotlin code can pass deferred work as a lambda.
 */
package work

/**
 * A piece of work handed on to run later, on whatever thread runs the Runnable that wraps it.
 */
fun interface WorkItem {
    fun execute()
}
