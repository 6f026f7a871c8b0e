package errors

/**
 * A page or login flow that failed, by kind; the cause is the exception behind it, if known.
 */
class PageError(val type: PageErrorType, cause: Throwable?) : Exception(type.name, cause) {

    enum class PageErrorType {
        AUTH,
        NETWORK,
        UNKNOWN,
    }
}
