/*
 * The exception message is the kind's name, e.g. "NETWORK", and the cause is kept.
 */
package errors

/**
 * A failure to load a web page; [type] tells the kind.
 */
class PageError(
    val type: PageErrorType,
    cause: Throwable?
) : Exception(type.name, cause) {

    enum class PageErrorType {
        AUTH,
        NETWORK,
        UNKNOWN
    }
}
