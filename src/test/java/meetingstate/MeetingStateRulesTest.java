/*
 * Checks the meeting model rules that the screen and service read: an attendee's connection and
 * speaker flags, the encryption warning, which observer takes a meeting error, how the server's
 * state and video-feed limit are read from JSON, and which audio routes a call's route mask
 * offers. Each test builds real model objects and reads the result straight back, so a changed
 * rule fails here first.
 */
package meetingstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.telecom.CallAudioState;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import app.domain.meeting.MappedObserver;
import app.meeting.error.MeetingError;
import app.meeting.model.Attendant;
import app.meeting.model.Connectivity;
import app.meeting.model.DevicePermissions;
import app.meeting.model.JanusMessageAdapterFactory;
import app.meeting.model.MaxVideoFeed;
import app.meeting.model.SessionState;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import app.util.event.Event;
import audio.AudioDevice;
import audio.AudioDeviceType;
import audio.AudioRouteResolver;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** State rules the meeting screen and service rest on (jobs 16, 18, 22, 24, 30). */
@RunWith(RobolectricTestRunner.class)
public class MeetingStateRulesTest {

    /**
     * Builds an attendee with only the connection, talking and muted flags varied; every other
     * argument stays fixed, so each assertion below turns on those three alone.
     */
    private static Attendant attendant(Connectivity connectivity, boolean talking, boolean muted) {
        return new Attendant("42", null, null, null, "Anna", null, null, false, muted, talking, false, false,
                false, false, false, false, new DevicePermissions(true, true), connectivity, null, false);
    }

    @Test
    public void attendeeIsConnectedByPhoneOrByAllThreeChannels() {
        // The fourth connection channel alone is enough to count as connected, even with the first
        // three null.
        assertTrue(attendant(new Connectivity(null, null, null, "connected"), false, false).isConnected());
        assertTrue(attendant(new Connectivity("connected", "connected", "connected", null), false, false).isConnected());
        // Without the fourth channel, all three of the others must read "connected"; one
        // "disconnected" among them makes the attendee count as not connected.
        assertFalse(attendant(new Connectivity("connected", "connected", "disconnected", null), false, false).isConnected());
        // Talking makes an attendee the active speaker only while unmuted; the same talker with
        // muted set is not.
        assertTrue(attendant(new Connectivity(null, null, null, null), true, false).isActiveSpeaker());
        assertFalse(attendant(new Connectivity(null, null, null, null), true, true).isActiveSpeaker());
    }

    @Test
    public void encryptionWarningOnlyWhileEnabledWithoutValidKey() {
        MutableLiveData<Boolean> enabled = new MutableLiveData<>(true);
        MutableLiveData<Boolean> validKey = new MutableLiveData<>(false);
        EncryptionStatus status = new EncryptionStatus(enabled, validKey);
        // An observer is attached so the status is active before its value is read; the value is
        // an event whose content is the warning flag.
        status.observeForever(e -> { });
        assertEquals(Boolean.TRUE, status.getValue().getContent());

        // Once a valid key arrives the warning turns off, although encryption is still enabled.
        validKey.setValue(true);
        assertEquals(Boolean.FALSE, status.getValue().getContent());
    }

    @Test
    public void lockedErrorIsTakenByTheLockObserverAndOthersAreLeft() {
        MediatorLiveData<Object> locked = new MediatorLiveData<>();
        MappedObserver lockObserver = new MappedObserver(locked, 1);
        MediatorLiveData<Object> other = new MediatorLiveData<>();
        MappedObserver otherObserver = new MappedObserver(other, 2);

        Event<MeetingError> lockedEvent = new Event<>(new MeetingError(MeetingError.MeetingErrorType.LOCKED, null));
        // The lock observer must see the event first: it sets its target to true and marks the
        // event handled, so the second observer then leaves its target untouched.
        lockObserver.onChanged(lockedEvent);
        otherObserver.onChanged(lockedEvent);
        assertEquals(true, locked.getValue());
        assertTrue(lockedEvent.isHandled());
        assertNull(other.getValue());

        // A FULL error is the contrast case: the lock observer ignores it and leaves it unhandled,
        // so the observer built with 2 takes it but still does not mark it handled.
        Event<MeetingError> fullEvent = new Event<>(new MeetingError(MeetingError.MeetingErrorType.FULL, null));
        MediatorLiveData<Object> locked2 = new MediatorLiveData<>();
        new MappedObserver(locked2, 1).onChanged(fullEvent);
        otherObserver.onChanged(fullEvent);
        assertNull(locked2.getValue());
        assertFalse(fullEvent.isHandled());
        assertEquals(true, other.getValue());
    }

    @Test
    public void serverStateAndVideoFeedLimitParseInBothForms() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new JanusMessageAdapterFactory()).create();
        assertEquals(SessionState.RUNNING, gson.fromJson("\"running\"", SessionState.class));
        // A server state string with no matching constant reads as null, not as an error.
        assertNull(gson.fromJson("\"paused\"", SessionState.class));
        // The limit comes in two forms: a bare number means the flag is true with that count,
        // while a two-element array gives the flag and the count explicitly.
        assertEquals(new MaxVideoFeed(true, 3), gson.fromJson("3", MaxVideoFeed.class));
        assertEquals(new MaxVideoFeed(false, 5), gson.fromJson("[false, 5]", MaxVideoFeed.class));
    }

    @Test
    public void audioRoutesFollowTheCallsRouteMask() {
        AudioRouteResolver resolver = new AudioRouteResolver();
        int mask = CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_WIRED_HEADSET | CallAudioState.ROUTE_SPEAKER;
        // With the first argument true, the earpiece bit offers no route, so only headphones and
        // speaker remain, in that order.
        assertEquals(Arrays.asList(new AudioDevice(AudioDeviceType.HEADPHONES, null, null),
                new AudioDevice(AudioDeviceType.SPEAKER, null, null)), resolver.getAudioRoutes(true, mask, null));
        // With the first argument false, the earpiece is offered and comes first as the handset.
        assertEquals(AudioDeviceType.HANDSET, resolver.getAudioRoutes(false, mask, null).get(0).getType());
        // A null mask yields an empty list rather than an exception.
        assertEquals(Collections.emptyList(), resolver.getAudioRoutes(true, null, null));

        int bluetooth = CallAudioState.ROUTE_BLUETOOTH;
        // With the Bluetooth bit set but no known devices, one generic Bluetooth route with no
        // address is still offered.
        assertEquals(Collections.singletonList(new AudioDevice(AudioDeviceType.BLUETOOTH, null, null)),
                resolver.getAudioRoutes(false, bluetooth, Collections.emptyList()));
        // Robolectric's shadow adapter supplies a device for a fixed address; the single route
        // must carry that address.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        List<AudioDevice> routes = resolver.getAudioRoutes(false, bluetooth, Collections.singletonList(headset));
        assertEquals(1, routes.size());
        assertEquals("00:11:22:33:44:55", routes.get(0).getAddress());
    }
}
