package result

/**
 * The result of an operation: a [value] on success, or the [error] it failed with.
 */
class Outcome<T>(
    val value: T? = null,
    val error: Exception? = null
)
