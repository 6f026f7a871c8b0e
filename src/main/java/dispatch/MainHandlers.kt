/*
 * Builds Android Handlers for a Looper, making them asynchronous when asked to, and keeps a
 * dispatcher for the main looper.
 */
package dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Any exception while building it is caught by runCatching and leaves this null.
 */
private val lazyMain: HandlerDispatcher? = runCatching {
    AndroidHandlerDispatcher(createHandler(Looper.getMainLooper(), async = true))
}.getOrNull()

fun createHandler(looper: Looper, async: Boolean): Handler {
    // From API 28 the public Handler.createAsync factory is used, called through reflection.
    return if (async && Build.VERSION.SDK_INT >= 28) {
        val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        method.invoke(null, looper) as Handler
    } else if (async) {
        try {
            // Below API 28 the constructor that takes an async flag is looked up by reflection;
            // only NoSuchMethodException leads to the fallback, and other reflection errors
            // propagate.
            val ctor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
            )
            ctor.newInstance(looper, null, true)
        } catch (e: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async constructor.
            Handler(looper)
        }
    } else {
        Handler(looper)
    }
}
