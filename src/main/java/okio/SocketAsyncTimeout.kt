/*
 * Closes the socket when its AsyncTimeout fires, so blocked reads and writes on it fail, and
 * reports the timeout as a SocketTimeoutException.
 */
package okio

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException

internal class SocketAsyncTimeout(private val socket: Socket) : AsyncTimeout() {
    override fun timedOut() {
        try {
            socket.close()
        } catch (e: Exception) {
            // A failed close is logged, not propagated.
            p_2.a().log(
                java.util.logging.Level.WARNING,
                "Failed to close timed out socket $socket", e
            )
        } catch (e: AssertionError) {
            // Only AssertionErrors for which o_2.isAndroidGetsocknameError returns true are
            // logged; any other is rethrown.
            if (o_2.isAndroidGetsocknameError(e)) {
                p_2.a().log(
                    java.util.logging.Level.WARNING,
                    "Failed to close timed out socket $socket", e
                )
            } else {
                throw e
            }
        }
    }

    override fun newTimeoutException(cause: IOException?): IOException {
        val ioException = SocketTimeoutException("timeout")
        // A non-null cause is chained so the underlying IOException stays visible.
        if (cause != null) {
            ioException.initCause(cause)
        }
        return ioException
    }
}
