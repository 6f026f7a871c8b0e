/*
 * Runs SpeedTest.doTest through runBlocking against the server started by StandIns.startIfNeeded.
 * It expects a positive speed for a bare host:port base and -1 for a base that starts with http.
 */
package app.meeting.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandIns;

/** The speed test (job 37) times the media server's files; a base that is not HTTPS gives no result. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    private static int measure(String base) throws Exception {
        // Java calls the suspend function by passing runBlocking's continuation itself; the result
        // comes back as Object, so it is cast to Integer. The second argument, true, is passed as
        // it stands.
        return (Integer) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> new SpeedTest().doTest(base, true, continuation));
    }

    @Test
    public void downloadIsMeasuredAgainstTheMediaServer() throws Exception {
        StandIns.startIfNeeded();
        // The first run loads the classes it uses, whose time would weigh on the small file only.
        measure("janus.meetings.example:8189");
        int speed = measure("janus.meetings.example:8189");
        assertTrue(String.valueOf(speed), speed > 0);
        // The same host with an http scheme is expected to give -1 rather than a speed.
        assertEquals(-1, measure("http://janus.meetings.example:8189"));
    }
}
