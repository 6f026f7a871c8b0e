/*
 * Standalone top-level helpers that keep no shared state. They cover checks that throw with a
 * message, a reflective read of Android system properties, a test for client-side HTTP failures,
 * and view visibility. They also start coroutines so that a failure during start-up goes to a
 * given continuation, and read colors and pixel sizes from a TypedArray.
 */
package app.di.modules

import android.content.res.TypedArray
import android.util.Log
import android.view.View
import error.WrappedException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith
import okhttp3.internal.toHexString
import retrofit2.HttpException
import java.lang.reflect.InvocationTargetException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

fun Throwable.addSuppressedSafely(exception: Throwable) {
  // Throwable.addSuppressed throws IllegalArgumentException when an exception would suppress
  // itself, so that case returns without doing anything.
  if (this === exception) return
  addSuppressed(exception)
}

/**
 * The message is rendered through a string template, so a null message gives an exception whose
 * text is "null".
 */
fun checkArgument(condition: Boolean, message: Any?) {
  if (!condition) throw IllegalArgumentException("$message")
}

fun <T> requireSet(value: T?, type: Class<T>) {
  // Only nullness is checked. For anonymous or local classes canonicalName is null, and the text
  // then reads "null must be set".
  if (value == null) throw IllegalStateException("${type.canonicalName} must be set")
}

fun <T : Any> T?.requireNonNullWithMessage(message: Any?): T =
  this ?: throw NullPointerException("$message")

/**
 * Calls the hidden SystemProperties.get(name, default) by reflection. A null or empty result falls
 * back to default. Each of the four reflection failures logs a warning and also returns default.
 * Any other exception, such as a ClassCastException from the cast, propagates.
 */
fun getSystemProperty(name: String, default: String): String = try {
  val systemProperties = Class.forName("android.os.SystemProperties")
  val getMethod = systemProperties.getDeclaredMethod("get", String::class.java, String::class.java)
  val value = getMethod.invoke(null, name, default) as String?
  if (value.isNullOrEmpty()) default else value
} catch (e: ClassNotFoundException) {
  Log.w("Heap", "Failed to override system property: $name", e)
  default
} catch (e: NoSuchMethodException) {
  Log.w("Heap", "Failed to override system property: $name", e)
  default
} catch (e: IllegalAccessException) {
  Log.w("Heap", "Failed to override system property: $name", e)
  default
} catch (e: InvocationTargetException) {
  Log.w("Heap", "Failed to override system property: $name", e)
  default
}

val Throwable.isClientError: Boolean
  get() = this is WrappedException || (this as? HttpException)?.code() in listOf(400, 401)

fun View.setVisible(isVisible: Boolean) {
  // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
  visibility = if (isVisible) View.VISIBLE else View.GONE
}

/**
 * Starts this coroutine through its dispatcher; a failure while starting is passed to [continuation].
 */
@OptIn(InternalCoroutinesApi::class)
fun Continuation<Unit>.resumeWithExceptionSafely(continuation: Continuation<*>) {
  try {
    intercepted().resumeCancellableWith(Result.success(Unit), null)
  } catch (e: Throwable) {
    continuation.resumeWith(Result.failure(e))
  }
}

/**
 * Creates a coroutine from [block] with [receiver] and starts it through its dispatcher.
 * [onError] is handed on as the cancellation handler; a failure while starting is passed to [completion].
 */
@OptIn(InternalCoroutinesApi::class)
fun <R, T> launch(
  block: suspend R.() -> T,
  receiver: R,
  completion: Continuation<T>,
  onError: ((Throwable) -> Unit)? = null
) {
  try {
    block.createCoroutineUnintercepted(receiver, completion).intercepted()
      .resumeCancellableWith(Result.success(Unit), onError)
  } catch (e: Throwable) {
    completion.resumeWith(Result.failure(e))
  }
}

/**
 * Formats an ARGB color as "#RRGGBB" by dropping the first two hex digits.
 */
fun Int.toHexColor(): String = "#" + toHexString().padStart(8, '0').substring(2)

/**
 * A missing color attribute yields 0, which as an ARGB value is fully transparent black.
 */
fun TypedArray.getColorAttr(index: Int): Int = getColor(index, 0)

/**
 * A size of 0 px is treated as absent. An attribute explicitly set to 0dp therefore also falls
 * back to onEmpty, while 12 px comes back as 12.0f.
 */
fun TypedArray.getDimensionOrElse(index: Int, onEmpty: () -> Float): Float =
    getDimensionPixelSize(index, 0)
        .let { if (it == 0) onEmpty() else it.toFloat() }

/**
 * The default is in pixels. Because getDimensionPixelSize works in whole pixels, any fractional
 * size is lost before the value becomes a Float.
 */
fun TypedArray.getDimensionAttr(index: Int, default: Int = 0): Float =
    getDimensionPixelSize(index, default).toFloat()
