/*
 * Drives the encryption dialog's view model through fake interactors and checks which typed keys
 * reach enableEncryption, and how the state, apply and key-too-short flags respond. Each step
 * calls onKeyAction or changes a LiveData source, then idles the main looper so queued updates
 * land before the asserts read getValue(). The first test uses the field view model and reads the
 * config fake's recorded calls. The second builds its own view model, whose config fake returns
 * LiveData the test sets directly.
 */
package e2ee.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.lifecycle.MutableLiveData;
import app.domain.meeting.MeetingConfigInteractor;
import app.domain.meeting.MeetingInteractor;
import app.meeting.error.MeetingFailureException;
import app.screens.Fakes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import resources.ResourcesProvider;

/** The host's end-to-end encryption dialog: which keys it applies and how a rejected key comes back. */
@RunWith(RobolectricTestRunner.class)
public class E2eeKeyRulesTest {

    /**
     * Filled by the config fake; the asserts read its entries as method(argument) strings such as
     * enableEncryption(abcd).
     */
    private final List<String> configCalls = new ArrayList<>();
    private final E2eeViewModel viewModel = new E2eeViewModel(
            Fakes.fake(MeetingInteractor.class, new HashMap<>(), new ArrayList<>()),
            Fakes.fake(MeetingConfigInteractor.class, new HashMap<>(), configCalls),
            Fakes.fake(ResourcesProvider.class, Collections.singletonMap("getString", "hint"), new ArrayList<>()));

    @Test
    public void onlyAKeyOfFourCharactersIsAppliedAndAKeyErrorReopensApply() {
        viewModel.onKeyAction("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(E2eeState.ENTER_KEY, viewModel.getState().getValue());

        // Three characters are one short: keyTooShort turns true and no enableEncryption call is
        // recorded for this key.
        viewModel.onKeyAction("abc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, viewModel.getKeyTooShort().getValue());
        assertFalse(configCalls.contains("enableEncryption(abc)"));

        viewModel.onKeyAction("abcd");
        shadowOf(Looper.getMainLooper()).idle();
        // Only the newest recorded call is compared, so calls made for the earlier empty or short
        // keys don't matter; once the key is applied, apply is disabled.
        assertEquals(Collections.singletonList("enableEncryption(abcd)"), configCalls.subList(configCalls.size() - 1, configCalls.size()));
        assertEquals(Boolean.FALSE, viewModel.getApplyEnabled().getValue());

        // A KEY_VALIDATION failure undoes the apply: apply is enabled again and the key is flagged
        // too short. The asserts follow with no idle, so both values are set synchronously.
        viewModel.handleError(new MeetingFailureException(MeetingFailureException.FailureType.KEY_VALIDATION, null, null));
        assertEquals(Boolean.TRUE, viewModel.getApplyEnabled().getValue());
        assertEquals(Boolean.TRUE, viewModel.getKeyTooShort().getValue());
    }

    @Test
    public void theMeetingsEncryptionWithTheOwnKeyShowsSuccess() {
        MutableLiveData<Boolean> recording = new MutableLiveData<>(false);
        MutableLiveData<Boolean> encrypted = new MutableLiveData<>(false);
        Map<String, Object> config = new HashMap<>();
        config.put("observeRecording", recording);
        config.put("observeDialogVisible", encrypted);
        config.put("observeLocalVideo", new MutableLiveData<>(true));
        E2eeViewModel dialog = new E2eeViewModel(
                Fakes.fake(MeetingInteractor.class, new HashMap<>(), new ArrayList<>()),
                Fakes.fake(MeetingConfigInteractor.class, config, new ArrayList<>()),
                Fakes.fake(ResourcesProvider.class, Collections.singletonMap("getString", "hint"), new ArrayList<>()));
        // Keeps the state LiveData active, so it follows the fake's recording and encryption
        // sources while the test changes them.
        dialog.getState().observeForever(state -> { });
        dialog.onKeyAction("");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.onKeyAction("abcd");
        // With the key entered, recording starting on its own leaves the dialog in ENTER_KEY.
        recording.setValue(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(E2eeState.ENTER_KEY, dialog.getState().getValue());

        // Only when observeDialogVisible turns true does the dialog move to SUCCESS, and apply is
        // enabled again.
        encrypted.setValue(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(E2eeState.SUCCESS, dialog.getState().getValue());
        assertEquals(Boolean.TRUE, dialog.getApplyEnabled().getValue());
    }
}
