/*
 * Computes a value on first access using double-checked locking. A volatile read returns the value
 * without locking once it is set. Otherwise the lock is taken and the value is checked again, so
 * concurrent callers don't both run the initializer.
 */
package app.util2

import java.io.Serializable

internal class SynchronizedLazyImpl<out T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    @Volatile
    private var _value: Any? = UNINITIALIZED_VALUE
    /**
     * With no lock argument, the instance locks on itself.
     */
    private val lock = lock ?: this

    override val value: T
        get() {
            val _v1 = _value
            if (_v1 !== UNINITIALIZED_VALUE) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                val _v2 = _value
                if (_v2 !== UNINITIALIZED_VALUE) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    // If the initializer throws, nothing is stored and the next access tries
                    // again.
                    val typedValue = initializer!!()
                    _value = typedValue
                    // Clearing the initializer releases whatever it captured once the value
                    // exists.
                    initializer = null
                    typedValue
                }
            }
        }

    /**
     * Printing an unset value does not trigger initialization.
     */
    override fun toString(): String = if (_value !== UNINITIALIZED_VALUE) value.toString() else "Lazy value not initialized yet."

    
}
