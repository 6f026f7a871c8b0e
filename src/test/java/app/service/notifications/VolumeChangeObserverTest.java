/*
 * Checks that VolumeChangeObserver reads the volume of the stream that matches the current audio
 * route, and tells the meeting it is muted when that volume counts as the minimum. The meeting is
 * a Fakes proxy, and its recorded calls are compared with the expected sequence.
 */
package app.service.notifications;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import androidx.lifecycle.MutableLiveData;
import app.domain.meeting.MeetingInteractor;
import app.screens.Fakes;
import audio.AudioDevice;
import audio.AudioDeviceType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The meeting's volume counts as muted when the current route's stream is at its minimum. */
@RunWith(RobolectricTestRunner.class)
public class VolumeChangeObserverTest {

    @Test
    @SuppressWarnings("unchecked")
    public void bluetoothReadsTheScoStreamWithMinimumOne() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        List<String> calls = new ArrayList<>();
        MeetingInteractor meeting = Fakes.fake(MeetingInteractor.class, new HashMap<>(), calls);
        // getSpeakerStatus returns LiveData, so the proxy hands back one shared MutableLiveData
        // that the test can set the route on.
        MutableLiveData<AudioDevice> route = (MutableLiveData<AudioDevice>) meeting.getSpeakerStatus();
        VolumeChangeObserver observer = new VolumeChangeObserver(context, meeting);
        // Both streams are set to 1. The expected calls below show that 1 counts as muted for
        // stream 6 but not for the voice-call stream.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        audio.setStreamVolume(6, 1, 0);
        // Clears the calls made during construction, so only the two syncs are compared.
        calls.clear();

        route.setValue(new AudioDevice(AudioDeviceType.SPEAKER, null, null));
        // Each syncVolume reads the route once through getSpeakerStatus and then makes a single
        // setVolumeMuted call.
        observer.syncVolume();
        route.setValue(new AudioDevice(AudioDeviceType.BLUETOOTH, "Headset", "00:11"));
        observer.syncVolume();

        assertEquals(Arrays.asList("getSpeakerStatus()", "setVolumeMuted(false)",
                "getSpeakerStatus()", "setVolumeMuted(true)"), calls);
    }
}
