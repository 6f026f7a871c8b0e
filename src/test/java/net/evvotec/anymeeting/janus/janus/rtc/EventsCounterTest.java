/*
 * Drives the slow-link counter on a real background dispatcher and checks its value through real
 * sleeps, so the timings below are what the assertions rest on.
 */
package net.evvotec.anymeeting.janus.janus.rtc;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The slow-link counter: bursts count once, the value is capped and cools down step by step. */
@RunWith(RobolectricTestRunner.class)
public class EventsCounterTest {

    @Test
    public void burstsCountOnceValueIsCappedAndCoolsDownToTheMinimum() throws InterruptedException {
        // The report callback runs on dispatcher threads while the test thread reads, so the list
        // must tolerate concurrent access.
        List<Integer> reported = new CopyOnWriteArrayList<>();
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());
        EventsCounter counter = new EventsCounter(0, 2, 600L, 1, 50L, reported::add, "test", scope, 0);

        counter.scheduleIncrement();
        counter.scheduleIncrement();
        counter.scheduleIncrement();
        // Three increments sent together count as one.
        Thread.sleep(250);
        assertEquals(1, counter.getValue());

        // Spaced increments each count, raising the value to 2.
        counter.scheduleIncrement();
        Thread.sleep(250);
        counter.scheduleIncrement();
        Thread.sleep(200);
        assertEquals(2, counter.getValue());

        Thread.sleep(2000);
        assertEquals(0, counter.getValue());
        // Each step is reported once, in order: up to 1, up to 2, then down through 1 to 0.
        assertEquals(Arrays.asList(1, 2, 1, 0), reported);
        // Cancelling the scope stops any pending cool-down work after the test.
        CoroutineScopeKt.cancel(scope, null);
    }
}
