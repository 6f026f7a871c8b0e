/*
 * An exception that carries a message together with an underlying cause, which may be null.
 */
package error

class WrappedException(message: String, cause: Throwable?) : Exception(message, cause)
