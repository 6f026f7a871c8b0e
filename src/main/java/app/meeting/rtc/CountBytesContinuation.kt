/*
 * Reads an input stream to its end on the IO dispatcher and returns the total number of bytes
 * read.
 */
package app.meeting.rtc

import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@Throws(IOException::class)
internal suspend fun countBytes(stream: InputStream): Int {
    return withContext(Dispatchers.IO) {
        val buffer = ByteArray(8192)
        var readLength: Int
        var bytes = 0
        do {
            // Cancellation is only noticed here, between reads; a read() that is blocked waiting
            // for data is not interrupted.
            coroutineContext.ensureActive()
            readLength = stream.read(buffer)
            // read() returns -1 at the end of the stream
            if (readLength > 0) bytes += readLength
        } while (readLength >= 0)
        bytes
    }
}
