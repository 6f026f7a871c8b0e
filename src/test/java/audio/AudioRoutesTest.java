package audio;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.telecom.CallAudioState;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audio routes offered to the user follow the call's route mask (job 22). */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutesTest {

    private final AudioRouteResolver resolver = new AudioRouteResolver();

    private static List<AudioDeviceType> types(List<AudioDevice> devices) {
        AudioDeviceType[] result = new AudioDeviceType[devices.size()];
        for (int i = 0; i < result.length; i++) result[i] = devices.get(i).getType();
        return Arrays.asList(result);
    }

    @Test
    public void headphonesReplaceTheHandsetOnlyWhenReported() {
        int mask = CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_WIRED_HEADSET | CallAudioState.ROUTE_SPEAKER;
        assertEquals(Arrays.asList(AudioDeviceType.HEADPHONES, AudioDeviceType.SPEAKER),
                types(resolver.getAudioRoutes(true, mask, null)));
        assertEquals(Arrays.asList(AudioDeviceType.HANDSET, AudioDeviceType.SPEAKER),
                types(resolver.getAudioRoutes(false, mask, null)));
        assertEquals(Collections.emptyList(), resolver.getAudioRoutes(true, null, null));
    }

    @Test
    public void bluetoothIsOneEntryPerBondedDeviceOrOneGenericEntry() {
        int mask = CallAudioState.ROUTE_BLUETOOTH;
        assertEquals(Collections.singletonList(new AudioDevice(AudioDeviceType.BLUETOOTH, null, null)),
                resolver.getAudioRoutes(false, mask, Collections.emptyList()));

        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        List<AudioDevice> routes = resolver.getAudioRoutes(false, mask, Collections.singletonList(headset));
        assertEquals(1, routes.size());
        assertEquals(AudioDeviceType.BLUETOOTH, routes.get(0).getType());
        assertEquals("00:11:22:33:44:55", routes.get(0).getAddress());
    }
}
