/*
 * Drives NetworkObserver through onBandwidthChanged, a slow-link LiveData and a MediaStats
 * LiveData, and records the VideoMode values its listener receives for each link. Setup builds it
 * on Robolectric's ConnectivityManager and starts it. It then idles the main looper and clears any
 * modes emitted on start, so each test sees only its own changes. Some uplink decisions arrive
 * only after a real-time delay, so those tests sleep or poll rather than just idling the looper.
 */
package app.network2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import androidx.lifecycle.MutableLiveData;
import app.stats.MediaStats;
import app.stats.MediaStatsAudioOut;
import app.stats.MediaStatsItem;
import app.video.VideoMode;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.coroutines.Continuation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.RTCStatsReport;

/** The bandwidth rules that choose the video limit of the down and up link. */
@RunWith(RobolectricTestRunner.class)
public class NetworkObserverTest {

    /**
     * Copy-on-write lists, because the listener may add while the test thread reads.
     */
    private final List<VideoMode> downModes = new CopyOnWriteArrayList<>();
    private final List<VideoMode> upModes = new CopyOnWriteArrayList<>();
    private final MutableLiveData<Boolean> slowLink = new MutableLiveData<>();
    private final MutableLiveData<MediaStats> stats = new MutableLiveData<>();
    private NetworkObserver observer;

    @Before
    public void start() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        observer = new NetworkObserver(new NetworkTypeObserver(cm), new NetworkBandwidthObserver(cm));
        // setElroTroEnabled(true) is passed as it stands.
        observer.setElroTroEnabled(true);
        observer.start(new NetworkObserver.Listener() {
            @Override public void onLowBandwidthChanged(boolean isLowBandwidth) { }
            @Override public void onUpLinkModeChanged(VideoMode mode) { upModes.add(mode); }
            @Override public void onDownLinkModeChanged(VideoMode mode) { downModes.add(mode); }
            // Returns -1 at once instead of suspending, so no speed test ever yields a result.
            @Override public Object runSpeedTest(boolean downLink, Continuation<? super Integer> c) { return -1; }
        }, slowLink, stats);
        idleMain();
        // Modes emitted while starting are cleared so assertions count only the test's own
        // changes.
        downModes.clear();
        upModes.clear();
    }

    @After
    public void stop() {
        observer.stop();
        // Idling after stop runs any work stop posted, before the next test starts.
        idleMain();
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(List<VideoMode> modes, int size) throws InterruptedException {
        // Polls for at most 100 × 50 ms = 5 s and returns silently on timeout; the next assertion
        // then shows the list.
        for (int i = 0; i < 100 && modes.size() < size; i++) Thread.sleep(50);
    }

    @Test
    public void downlinkBitrateThresholds() {
        observer.onBandwidthChanged(299, 0);
        observer.onBandwidthChanged(300, 0);
        observer.onBandwidthChanged(599, 0);
        observer.onBandwidthChanged(600, 0);
        observer.onBandwidthChanged(0, 0);

        // Trace: 299 gives AUDIO_ONLY, 300 and 599 both give ACTIVE_TALKER (reported twice), 600
        // gives NONE, and 0 adds no entry. An uplink of 0 changes no up mode.
        assertEquals(List.of(VideoMode.AUDIO_ONLY, VideoMode.ACTIVE_TALKER, VideoMode.ACTIVE_TALKER,
                VideoMode.NONE), downModes);
        assertTrue(upModes.isEmpty());
    }

    @Test
    public void slowLinkStepsDownOneModeAtATime() {
        slowLink.setValue(true);
        idleMain();
        // a second report right after the first waits for the delay between modes
        slowLink.setValue(true);
        idleMain();

        // Only the first report steps down, to ACTIVE_TALKER; the immediate second report adds
        // nothing.
        assertEquals(List.of(VideoMode.ACTIVE_TALKER), downModes);
    }

    @Test
    public void uplinkDropsToAudioOnlyAfterADelayAndRecoversAtOnce() throws Exception {
        observer.onBandwidthChanged(0, 200);
        Thread.sleep(500);
        // Half a second after an uplink of 200, no mode has been reported yet.
        assertTrue(upModes.isEmpty());
        waitFor(upModes, 1);
        assertEquals(List.of(VideoMode.AUDIO_ONLY), upModes);

        observer.onBandwidthChanged(0, 900);
        // A rise to 900 is expected to bring NONE back within the polling window.
        waitFor(upModes, 2);
        assertEquals(List.of(VideoMode.AUDIO_ONLY, VideoMode.NONE), upModes);
    }

    @Test
    public void averageAudioPacketLossOverTheLimitDisablesOutgoingVideo() throws Exception {
        // default limit 20 % over 5 stats updates
        for (int loss : new int[] {10, 20, 30, 20, 20}) {
            stats.setValue(statsWithAudioLoss(loss));
        }
        waitFor(upModes, 1);
        assertEquals(List.of(VideoMode.AUDIO_ONLY), upModes);
    }

    @Test
    public void averageAudioPacketLossUnderTheLimitKeepsVideo() throws Exception {
        // Average (10+20+30+20+10)/5 = 18 stays below 20, so no mode is expected even after 2.5 s.
        for (int loss : new int[] {10, 20, 30, 20, 10}) {
            stats.setValue(statsWithAudioLoss(loss));
        }
        Thread.sleep(2500);
        assertTrue(upModes.isEmpty());
    }

    private static MediaStats statsWithAudioLoss(int fractionPacketsLost) throws Exception {
        // The report's constructor is reached through reflection; it is built with timestamp 0 and
        // no entries.
        Constructor<RTCStatsReport> reportConstructor =
                RTCStatsReport.class.getDeclaredConstructor(double.class, Map.class);
        reportConstructor.setAccessible(true);
        RTCStatsReport report = reportConstructor.newInstance(0.0, Collections.emptyMap());
        // Only fractionPacketsLost varies between calls; the other arguments are fixed values
        // passed as they stand.
        MediaStatsAudioOut audioOut = new MediaStatsAudioOut("opus", 1, 100L, 32, BigInteger.TEN, 0, 0, 0, 0,
                BigInteger.ZERO, "audio", "outbound", fractionPacketsLost, report, null, "peer");
        List<MediaStatsItem> items = new ArrayList<>();
        items.add(audioOut);
        // One outbound audio item is the only entry the loss rule reads here.
        return new MediaStats(0L, 1000L, 1000L, items);
    }
}
