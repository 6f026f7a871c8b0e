/*
 * Returns a lazy value whose initializer runs under a lock on first access.
 */
package app.util2

public fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
