/*
 * Estimates download or upload throughput against a server by timing two requests of different
 * size. The small result is subtracted from the large one before dividing bytes by time. The two
 * requests run one after the other on Dispatchers.IO, and each URL gets its own query value from
 * randomString(20). The speed is reported in kilobits per second, where a kilobit is 1024 bits. A
 * null URL or any thrown error gives -1.
 */
package app.meeting.rtc

import app.logging.LogManager
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SpeedTest {
    private val logger = LogManager.createLogger("SpeedTest", "Meeting connection")

    /**
     * suspending function
     *
     * @param baseUrl url used to perform test
     * @param useGetMethod if true, current test is download test, otherwise - used for upload testing
     * @return download/upload speed in kilobits per second, or -1 on failure
     */
    suspend fun doTest(baseUrl: String?, useGetMethod: Boolean): Int {
        return try {
            logger.info("Starting speed test")

            // The start is logged before this check, so a null URL still writes "Starting speed
            // test".
            if (baseUrl == null) {
                return -1
            }

            val baseUrlWithProtocol =
                if (baseUrl.contains("://")) {
                    baseUrl
                } else {
                    "https://$baseUrl"
                }

            val testResult =
                if (useGetMethod) {
                    // The download test fetches speedtest0.png and then speedtest.jpg, and the
                    // speed comes from the difference between the two results.
                    val startResult =
                        withContext(Dispatchers.IO) {
                            downloadUrl(
                                "$baseUrlWithProtocol/speedtest0.png?n=${randomString(20)}",
                            )
                        }
                    val endResult =
                        withContext(Dispatchers.IO) {
                            downloadUrl(
                                "$baseUrlWithProtocol/speedtest.jpg?n=${randomString(20)}",
                            )
                        }
                    SpeedResult(
                        time = endResult.time - startResult.time,
                        bytes = endResult.bytes - startResult.bytes,
                    )
                } else {
                    val startResult =
                        withContext(Dispatchers.IO) {
                            // The upload test sends 100 bytes and then 100,000 bytes to the same
                            // path.
                            uploadToUrl(
                                url = "$baseUrlWithProtocol/speedtest.bin?n=${randomString(20)}",
                                payloadSize = 100,
                            )
                        }
                    val endResult =
                        withContext(Dispatchers.IO) {
                            uploadToUrl(
                                url = "$baseUrlWithProtocol/speedtest.bin?n=${randomString(20)}",
                                payloadSize = 100_000,
                            )
                        }
                    // For example, a difference of 99,900 bytes over 500 ms gives 99900 * 8 / 1024
                    // / 0.5 ≈ 1560. A negative difference is clamped to 0.
                    SpeedResult(
                        time = endResult.time - startResult.time,
                        bytes = endResult.bytes - startResult.bytes,
                    )
                }
            // bytes per millisecond -> kilobits per second
            val speed = max(0, (testResult.bytes * 8 / 1024.0 / (testResult.time / 1000.0)).toInt())

            logger.info("speed test result = $speed")
            speed
        } catch (e: Throwable) {
            // Any Throwable is logged and turned into -1, so callers only see a number and never
            // an exception.
            logger.error("Error during speed test", e)
            -1
        }
    }

    /**
     * Holds an elapsed time and a byte count. The hand-written equals and hashCode compare both
     * fields by value, with 31 as the hash multiplier.
     */
    internal class SpeedResult(val time: Long, val bytes: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SpeedResult) return false

            if (time != other.time) return false
            if (bytes != other.bytes) return false

            return true
        }

        override fun hashCode(): Int {
            var result = time.hashCode()
            result = 31 * result + bytes.hashCode()
            return result
        }

        override fun toString(): String {
            return "Result(time=$time, bytes=$bytes)"
        }
    }
}
