/*
 * Exercises TelecomManagerWrapper, built with null as its first argument, a PhoneAccountHandle for
 * this app, an AudioStreamManager and a GsmCallsMonitor. Each test requests a call for 123-456 and
 * inspects the BaseCallConnection handed back. The call's effect on audio is read from the shared
 * AudioStreamManager. Phone-state changes are sent as ACTION_PHONE_STATE_CHANGED broadcasts, each
 * followed by idling the main looper so the receiver runs before the next.
 */
package telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telephony.TelephonyManager;
import app.network2.AudioStreamManager;
import java.util.concurrent.atomic.AtomicReference;
import meeting.CallStateListener;
import net.evvotec.anymeeting.data.datasource.calls.BaseCallConnection;
import net.evvotec.anymeeting.data.datasource.calls.CallConnectionPreOreo;
import net.evvotec.anymeeting.data.datasource.hardware.GsmCallsMonitor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call that carries the meeting audio (job 22: audio, phone calls). */
@RunWith(RobolectricTestRunner.class)
public class MeetingCallTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same instance goes to the wrapper and is checked by the tests, so isActive shows what
     * the call did to it.
     */
    private final AudioStreamManager audio = new AudioStreamManager(app);

    private final TelecomManagerWrapper wrapper = new TelecomManagerWrapper(
            null, new PhoneAccountHandle(new ComponentName(app, "calls"), "com.necam.mobilemeetings.calls"),
            audio, new GsmCallsMonitor(app));

    /**
     * Returns the connection the callback received, which is non-null only if
     * requestCallConnection calls back before it returns. The lambda returns Unit.INSTANCE because
     * a Kotlin function type returning Unit needs that value when written in Java.
     */
    private BaseCallConnection requestCall(boolean video) {
        AtomicReference<BaseCallConnection> handed = new AtomicReference<>();
        wrapper.requestCallConnection("123-456", video, c -> {
            handed.set(c);
            return kotlin.Unit.INSTANCE;
        });
        return handed.get();
    }

    /**
     * Trace: the call comes back as CallConnectionPreOreo, with speaker not allowed and audio
     * already active before any idling. The audio device value appears only after the main looper
     * runs. release must both deactivate the audio and leave the connection in STATE_DISCONNECTED.
     */
    @Test
    public void withoutTelecomTheAppRoutesTheAudioItselfAtOnce() {
        BaseCallConnection call = requestCall(false);
        assertTrue(call instanceof CallConnectionPreOreo);
        assertEquals(false, call.isSpeakerAllowed());
        assertTrue(audio.isActive());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.getAudioDevice().getValue() != null);

        call.release();
        assertEquals(false, audio.isActive());
        assertEquals(Connection.STATE_DISCONNECTED, call.getState());
    }

    @Test
    public void aPhoneCallPausesTheMeetingAudioUntilItEnds() {
        // Receiving phone-state broadcasts needs READ_PHONE_STATE, so it is granted before the
        // call and its monitor are set up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        BaseCallConnection call = requestCall(true);
        java.util.List<String> heard = new java.util.ArrayList<>();
        call.setCallStateListener(new CallStateListener() {
            @Override public void onCallStarted() { }
            @Override public void onCallHeld(boolean held) { heard.add("held " + held); }
            @Override public void onCallEnded() { heard.add("ended"); }
        });

        // Ringing, off-hook and idle in turn must yield exactly two listener calls, held true then
        // held false, and no onCallEnded. The meeting audio must still be active afterwards.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(java.util.Arrays.asList("held true", "held false"), heard);
        assertTrue(audio.isActive());
    }
}
