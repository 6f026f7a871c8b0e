/*
 * Builds the settings view models directly on fakes from Fakes.fake. Each fake answers from the
 * answers map by method name and records calls into the shared calls list, and the assertions
 * expect entries written as name(args). Tests then check which store calls were recorded and what
 * the view models publish.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import app.domain.meeting.MeetingInteractor;
import app.domain.meeting.ProfileInteractor;
import app.domain.meeting.SettingsInteractor;
import app.meeting.dialogs.MeetingDialogMapper;
import app.meeting.dialogs.UiCalendarDataMapper;
import app.meeting.model.VideoQuality;
import app.screens.Fakes;
import app.settings.ui2.SettingsViewModel;
import app.util.ContextHelper;
import bandwidth.settings.BandwidthSettingsViewModel;
import com.necam.mobilemeetings.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.evvotec.anymeeting.ui.common.widgets.dialogs.SingleChoiceDialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import settings.advanced.AdvancedSettingsViewModel;

/** The settings screens' rules: what a switch, a quality choice and the version taps store. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One list shared by every fake, so calls on different interactors keep their order.
     */
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Object> answers = new HashMap<>();

    /**
     * Each call makes a new fake, but all fakes share the same answers and calls.
     */
    private SettingsInteractor settings() {
        return Fakes.fake(SettingsInteractor.class, answers, calls);
    }

    private MeetingDialogMapper mapper() {
        return new MeetingDialogMapper(context, new ContextHelper(context));
    }

    @Test
    public void advancedSwitchStoresOnlyAChangedValue() {
        // The stored value is true, so setting true again must record no write. Only the change to
        // false is stored and published.
        answers.put("isEchoCancellationEnabled", true);
        AdvancedSettingsViewModel viewModel = new AdvancedSettingsViewModel(settings());

        viewModel.setAecEnabled(true);
        assertFalse(calls.contains("setEchoCancellationEnabled(true)"));

        viewModel.setAecEnabled(false);
        assertTrue(calls.contains("setEchoCancellationEnabled(false)"));
        assertEquals(Boolean.FALSE, viewModel.getAecEnabled().getValue());
    }

    @Test
    public void bandwidthChoiceIsStoredForItsNetwork() {
        BandwidthSettingsViewModel viewModel = new BandwidthSettingsViewModel(settings(), mapper());
        SingleChoiceDialogFragment.Item medium = new SingleChoiceDialogFragment.Item(1, "Medium");

        // The dialog id picks the setting: the Wi-Fi chooser writes setVideoQuality, the cellular
        // chooser writes setPreferredVideoQuality, and an unknown id writes nothing. An item's
        // number indexes VideoQuality.values(), so item 1 stores values()[1].
        viewModel.onItemSelected("dialog_wifi_chooser", medium);
        viewModel.onItemSelected("dialog_cellular_chooser", new SingleChoiceDialogFragment.Item(2, "High"));
        viewModel.onItemSelected("other", medium);

        List<String> stores = new ArrayList<>();
        // Only set calls are kept, so any reads the view model makes don't disturb the expected
        // list.
        for (String call : calls) if (call.startsWith("set")) stores.add(call);
        assertEquals(List.of("setVideoQuality(" + VideoQuality.values()[1] + ")",
                "setPreferredVideoQuality(" + VideoQuality.values()[2] + ")"), stores);
    }

    @Test
    public void eachQualityOptionNamesTheQualityItStores() {
        // The option at a quality's ordinal must upper-case, in the root locale, to that quality's
        // enum name.
        List<String> options = mapper().qualityOptionList();
        for (VideoQuality quality : VideoQuality.values()) {
            assertEquals(quality.name(), options.get(quality.ordinal()).toUpperCase(java.util.Locale.ROOT));
        }
    }

    @Test
    public void everySeventhVersionTapFlipsDebugMode() {
        // The fake's toggle returns true, which picks the "debug enabled" toast.
        answers.put("toggleDebugMode", true);
        SettingsViewModel viewModel = new SettingsViewModel(
                Fakes.fake(MeetingInteractor.class, answers, calls),
                settings(),
                Fakes.fake(ProfileInteractor.class, answers, calls),
                mapper(),
                new UiCalendarDataMapper(new ContextHelper(context)));

        // Six taps must neither toast nor toggle. The seventh toggles exactly once and posts
        // R.string.toast_debug_enabled, which getContentIfNotHandled reads once.
        for (int i = 0; i < 6; i++) viewModel.onDebugTapped();
        assertNull(viewModel.getToastEvent().getValue());
        assertFalse(calls.contains("toggleDebugMode()"));

        viewModel.onDebugTapped();
        assertEquals(Integer.valueOf(R.string.toast_debug_enabled), viewModel.getToastEvent().getValue().getContentIfNotHandled());
        assertEquals(1, calls.stream().filter("toggleDebugMode()"::equals).count());
    }
}
