/*
 * Marks a failure by wrapping a throwable in Failure. Any other value counts as a success, and
 * exceptionOrNull returns the wrapped throwable or null.
 */
package app.util2

import java.io.Serializable

/**
 * Only the nested type and companion are used, because the private constructor blocks direct
 * instances.
 */
class Result<T> private constructor() : Serializable {
    
    companion object {
        
        @JvmStatic
        public fun exceptionOrNull(value: Any?): Throwable? =
            when (value) {
                is Failure -> value.exception
                else -> null
            }
    }

    class Failure(@JvmField public val exception: Throwable) : Serializable {
        /**
         * Two failures are equal when their exceptions are equal.
         */
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
        override fun hashCode(): Int = exception.hashCode()
        override fun toString(): String = "Failure($exception)"
    }
}
