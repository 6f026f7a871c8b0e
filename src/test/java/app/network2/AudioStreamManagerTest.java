/*
 * Starts AudioStreamManager on Robolectric's AudioManager and checks the audio mode it sets, the
 * routes it offers and the devices it reports. started() registers a listener that appends each
 * reported device type to reported, so the list order is the order of reports. Output devices set
 * on the shadow AudioManager before start decide which routes are offered.
 */
package app.network2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telecom.CallAudioState;
import org.robolectric.RuntimeEnvironment;
import audio.AudioDevice;
import audio.AudioDeviceType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** The meeting's own audio routing: communication mode while active, the route chosen and reported. */
@RunWith(RobolectricTestRunner.class)
public class AudioStreamManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final List<AudioDeviceType> reported = new ArrayList<>();

    private AudioStreamManager started() {
        AudioStreamManager manager = new AudioStreamManager(context);
        // A Kotlin function type called from Java must return Unit.INSTANCE.
        manager.start((AudioDevice device) -> {
            reported.add(device.getType());
            return kotlin.Unit.INSTANCE;
        });
        return manager;
    }

    @Test
    public void holdsCommunicationModeWhileActive() {
        AudioStreamManager manager = started();
        assertTrue(manager.isActive());
        // Starting is expected to switch the system to communication mode, and stopping to restore
        // normal mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

        manager.stop();
        assertFalse(manager.isActive());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void speakerAndHandsetAreChosenAndReported() {
        AudioStreamManager manager = started();
        // With no output devices set, the offered routes are the earpiece and speaker bit flags
        // combined.
        assertEquals(CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER, manager.getSupportedRoutes());

        manager.setRoute(AudioDeviceType.SPEAKER);
        assertTrue(audioManager.isSpeakerphoneOn());
        manager.setRoute(AudioDeviceType.HANDSET);
        assertFalse(audioManager.isSpeakerphoneOn());
        // Trace: HANDSET is reported once on start, then once for each setRoute call in order.
        assertEquals(List.of(AudioDeviceType.HANDSET, AudioDeviceType.SPEAKER, AudioDeviceType.HANDSET), reported);
    }

    @Test
    public void headsetTakesThePlaceOfTheEarpiece() {
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        // Set before start, so start already sees the headset.
        shadowOf(audioManager).setOutputDevices(Collections.singletonList(headset));

        AudioStreamManager manager = started();
        // The wired-headset bit replaces the earpiece bit, and the current device reports
        // HEADPHONES.
        assertEquals(CallAudioState.ROUTE_WIRED_HEADSET | CallAudioState.ROUTE_SPEAKER, manager.getSupportedRoutes());
        assertEquals(AudioDeviceType.HEADPHONES, manager.getCurrentDevice().getType());
    }
}
