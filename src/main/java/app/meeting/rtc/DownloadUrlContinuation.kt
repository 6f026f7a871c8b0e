/*
 * Times an HTTPS GET of a URL and returns a SpeedResult of elapsed milliseconds and bytes
 * received. After requiring a 200 response, it passes the body stream to countBytes under a
 * 20-second coroutine timeout. Once a connection exists, the finally block closes its stream and
 * disconnects.
 */
package app.meeting.rtc

import app.meeting.rtc.SpeedTest.SpeedResult
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.withTimeout

@Throws(IOException::class)
internal suspend fun SpeedTest.downloadUrl(url: String): SpeedResult {
    var urlConnection: HttpsURLConnection? = null
    val speedResult: SpeedResult
    try {
        val urlInfo = URL(url)
        urlConnection = urlInfo.openConnection() as HttpsURLConnection?
            ?: throw NullPointerException("Empty url")
        urlConnection.readTimeout = 20000         //Milliseconds
        urlConnection.connectTimeout = 10000   //Milliseconds
        urlConnection.requestMethod = "GET"
        urlConnection.doInput = true
        urlConnection.connect()
        if (urlConnection.responseCode != HttpsURLConnection.HTTP_OK) {
            throw IOException("HTTP error code: " + urlConnection.responseCode)
        }
        // The clock starts only after the response code has arrived, so connecting and waiting for
        // headers are excluded from the measured time.
        val start = System.currentTimeMillis()
        val timeout = 20000L

        val inputStream = urlConnection.inputStream ?: throw IOException("Empty stream")
        // On timeout a TimeoutCancellationException escapes, so speedResult is never assigned and
        // nothing is returned.
        val bytes = withTimeout(timeout) {
            countBytes(inputStream)
        }
        val finish = System.currentTimeMillis()
        speedResult = SpeedResult(finish - start, bytes)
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
