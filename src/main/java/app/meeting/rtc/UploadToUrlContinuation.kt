/*
 * Times an HTTPS POST of a payloadSize-byte body to a URL and returns a SpeedResult of elapsed
 * milliseconds and payloadSize. Timing covers writing and flushing the body, then draining the
 * response with countBytes under a 20-second coroutine timeout. Once a connection exists, the
 * finally block closes its stream and disconnects.
 */
package app.meeting.rtc

import app.meeting.rtc.SpeedTest.SpeedResult
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.withTimeout

@Throws(IOException::class)
internal suspend fun SpeedTest.uploadToUrl(url: String, payloadSize: Int): SpeedResult {
    var urlConnection: HttpsURLConnection? = null
    val speedResult: SpeedResult
    try {
        val urlInfo = URL(url)
        urlConnection = urlInfo.openConnection() as HttpsURLConnection?
            ?: throw NullPointerException("Empty url")
        urlConnection.readTimeout = 20000        //Milliseconds
        urlConnection.connectTimeout = 10000   //Milliseconds
        urlConnection.requestMethod = "POST"
        urlConnection.doOutput = true

        val bytes = ByteArray(payloadSize)
        (0 until payloadSize).forEach {
            bytes[it] = Math.random().toInt().toByte()
        }
        val start = System.currentTimeMillis()
        urlConnection.outputStream?.write(bytes)
        urlConnection.outputStream?.flush()
        // Getting inputStream waits for the server's response and throws IOException on an error
        // status, since responseCode is not checked first.
        val stream = urlConnection.inputStream
        if (stream != null) {
            withTimeout(20000L) {
                countBytes(stream)
            }
        }
        val finish = System.currentTimeMillis()
        // The response byte count from countBytes is discarded; only payloadSize is reported as
        // the byte count.
        speedResult = SpeedResult(finish - start, payloadSize)
    } finally {
        if (urlConnection != null) {
            try {
                urlConnection.inputStream?.close()
            } catch (ex: IOException) {
                // ignore
            }
            urlConnection.disconnect()
        }
    }
    return speedResult
}
