/*
 * Plain JUnit checks of MeetingModelMapper, built on a bare Gson. One test turns three sets of
 * pause reasons into a PauseState, in which a stream counts as paused only when its set holds USER
 * or LOW_BANDWIDTH. Another maps two ContentStatus values to Content, covering the status, the
 * share type and a content id derived from the numeric owner 42. The last shows that an owner
 * which is not a number gets no id.
 */
package app.janus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.meeting.model.Content;
import app.meeting.model.ContentShareType;
import app.meeting.model.ContentStatus;
import app.meeting.model.RecordingStatus;
import app.meeting.model.VideoQuality;
import app.video.filter.VideoFilterType;
import app.video3.ConnectionConfiguration;
import app.video3.PauseReason;
import app.video3.PauseState;
import com.google.gson.Gson;
import java.util.EnumSet;
import java.util.HashSet;
import org.junit.Test;

/** Pause flags, shared-content status and content ids as the meeting server connection maps them. */
public class MeetingModelMapperTest {

    private final MeetingModelMapper mapper = new MeetingModelMapper(new Gson());

    @Test
    public void onlyUserOrLowBandwidthReasonsPauseAStream() {
        // Of the three reason sets, the first holds only SCREEN_VISIBILITY, and it yields the one
        // stream left unpaused: video out.
        ConnectionConfiguration config = new ConnectionConfiguration(false, false, null, 0,
                VideoFilterType.NONE, VideoQuality.DEFAULT, VideoQuality.DEFAULT, null,
                new HashSet<>(EnumSet.of(PauseReason.SCREEN_VISIBILITY)),
                new HashSet<>(EnumSet.of(PauseReason.LOW_BANDWIDTH)),
                new HashSet<>(EnumSet.of(PauseReason.USER, PauseReason.SCREEN_VISIBILITY)),
                false);

        PauseState state = mapper.toFeatureFlags(config);

        assertTrue(state.isContentPaused());
        assertTrue(state.isVideoInPaused());
        assertFalse(state.isVideoOutPaused());
    }

    @Test
    public void runningContentWinsOverPausedAndFilePlayIsAFileShare() {
        // The running value carries true for both of its last two flags; its last flag turns the
        // screenshare type into FILESHARE.
        Content running = mapper.fromContentStatus(
                new ContentStatus(1, 3, "42", null, "running", "screenshare", true, true), "a@b.c");
        assertEquals(RecordingStatus.RUNNING, running.getStatus());
        assertEquals(ContentShareType.FILESHARE, running.getType());
        // For owner 42 the id is 2_000_000_042 for a file share and 1_000_000_042 for a screen
        // share.
        assertEquals(Long.valueOf(2_000_000_042L), running.getContentId());

        // With stopped as the status and the same second-to-last flag set, the status is PAUSED;
        // the last flag being false keeps the type SCREENSHARE.
        Content paused = mapper.fromContentStatus(
                new ContentStatus(null, null, "42", null, "stopped", "screenshare", true, false), null);
        assertEquals(RecordingStatus.PAUSED, paused.getStatus());
        assertEquals(ContentShareType.SCREENSHARE, paused.getType());
        assertEquals(Long.valueOf(1_000_000_042L), paused.getContentId());
    }

    @Test
    public void nonNumericOwnerHasNoContentId() {
        // A non-numeric owner such as host gives null rather than failing.
        assertNull(mapper.toUserId("host", false));
    }
}
