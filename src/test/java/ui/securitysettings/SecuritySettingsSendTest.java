/*
 * Expects MeetingSecuritySettingsViewModel to record a setVideoLayout call only when the eight
 * flags passed to sendSecuritySettings differ from the value held by the config fake's
 * observeVideoLayout LiveData.
 */
package ui.securitysettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.MutableLiveData;
import app.domain.meeting.MeetingConfigInteractor;
import app.meeting.model.MeetingSecuritySettings;
import app.screens.Fakes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host's security settings: only a change is sent to the meeting. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsSendTest {

    private final List<String> calls = new ArrayList<>();
    private final MeetingConfigInteractor config = Fakes.fake(MeetingConfigInteractor.class, new HashMap<>(), calls);
    private final MeetingSecuritySettingsViewModel viewModel = new MeetingSecuritySettingsViewModel(config);

    @Test
    public void unchangedSettingsAreNotSentAndAChangeIs() {
        ((MutableLiveData<MeetingSecuritySettings>) config.observeVideoLayout())
                .setValue(new MeetingSecuritySettings(true, true, true, true, true, true, false, true));
        // Setting the LiveData may already record calls, so the list is emptied to count only what
        // the sends cause.
        calls.clear();

        // Trace: the same eight flags as the held value give no setVideoLayout call, and flipping
        // only the first gives exactly one. startsWith matches the call whatever arguments it was
        // recorded with.
        viewModel.sendSecuritySettings(true, true, true, true, true, true, false, true);
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("setVideoLayout")));

        viewModel.sendSecuritySettings(false, true, true, true, true, true, false, true);
        assertEquals(1, calls.stream().filter(c -> c.startsWith("setVideoLayout")).count());
    }
}
