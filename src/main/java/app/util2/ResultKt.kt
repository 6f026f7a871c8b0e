/*
 * Wraps throwables as failure values and rethrows them from those values.
 */
package app.util2

fun createFailure(exception: Throwable): Any =
    Result.Failure(exception)

fun throwOnFailure(value: Any?) {
    if (value is Result.Failure) throw value.exception
}
