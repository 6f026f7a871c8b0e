/*
 * Checks the outgoing video configuration the manager builds from codec type and quality, and how
 * slow-link levels lower its bitrates and level zero restores them. The manager is read back
 * through getConfig after each setter.
 */
package net.evvotec.anymeeting.janus.janus.rtc;

import static org.junit.Assert.assertEquals;

import app.meeting.model.VideoQuality;
import app.rtc.model.EncoderConfig;
import app.rtc.model.VideoConfig;
import app.video.codec.CodecType;
import java.util.ArrayList;
import java.util.List;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The outgoing video's size and bitrates by codec and quality, and the slow-link cut. */
@RunWith(RobolectricTestRunner.class)
public class PublisherConfigManagerTest {

    /**
     * One scope is shared by both tests and cancelled after each, so no coroutine outlives its
     * test.
     */
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());

    @After
    public void tearDown() {
        CoroutineScopeKt.cancel(scope, null);
    }

    @Test
    public void sizeAndBitratesFollowCodecAndQuality() {
        PublisherConfigManager manager = new PublisherConfigManager(CodecType.VP8, new EncoderConfig(false), scope);
        VideoConfig vp8 = manager.getConfig();
        assertEquals(1280, vp8.getWidth());
        assertEquals(2_000_000, vp8.getStartBitrate());
        assertEquals(3_000_000, vp8.getMaxBitrate());
        assertEquals(300_000, vp8.getMinBitrate());

        // The codec and the quality combine: H.264 at LOW gives 640x480 and a start rate of
        // 500,000.
        manager.setCodecType(CodecType.H264);
        manager.setVideoQuality(VideoQuality.LOW);
        VideoConfig h264Low = manager.getConfig();
        assertEquals(640, h264Low.getWidth());
        assertEquals(480, h264Low.getHeight());
        assertEquals(500_000, h264Low.getStartBitrate());

        // Switching to VP9 while quality stays LOW raises the start rate to 750,000, so the rate
        // depends on the codec as well as on the quality.
        manager.setCodecType(CodecType.VP9);
        assertEquals(750_000, manager.getConfig().getStartBitrate());
    }

    @Test
    public void slowLinkLevelsCutTheRatesAndLevelZeroRestoresThem() {
        PublisherConfigManager manager = new PublisherConfigManager(CodecType.VP8, new EncoderConfig(false), scope);
        List<VideoConfig> seen = new ArrayList<>();
        manager.setListener(seen::add);

        // Level 2 lowers both the start and the max rate by 200,000 from VP8's defaults, giving
        // 1,800,000 and 2,800,000.
        manager.onValueChanged(2);
        assertEquals(1_800_000, manager.getConfig().getStartBitrate());
        assertEquals(2_800_000, manager.getConfig().getMaxBitrate());

        // A much higher level brings the max down to 1,000,000.
        manager.onValueChanged(20);
        assertEquals(1_000_000, manager.getConfig().getMaxBitrate());

        // Level 0 brings back the unreduced start rate of 2,000,000.
        manager.onValueChanged(0);
        assertEquals(2_000_000, manager.getConfig().getStartBitrate());
        // Four configs reach the listener over the course of the three level changes.
        assertEquals(4, seen.size());
    }
}
