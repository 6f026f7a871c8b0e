/*
 * Tests SettingsRepository with two PreferenceStores, named settings and debug, and a FirebirdApi
 * built as a dynamic proxy. The update check blocks on the suspend call through runBlocking. It
 * must be true only for an update that is both available and mandatory, and a failing server
 * counts as no update. The meeting settings test shows that separate keys win over the object
 * stored under MEETING_SETTINGS, and that keys never written fall back to defaults.
 */
package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.meeting.model.VideoQuality;
import app.meeting.settings.RalvoTor;
import app.meeting4.UpdateInfo;
import app.video.filter.VideoFilterType;
import com.google.gson.Gson;
import java.io.IOException;
import java.lang.reflect.Proxy;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import net.evvotec.anymeeting.data.datasource.rest.FirebirdApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import storage.PreferenceStore;

/** Where the settings are stored and when an app update is forced. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRepositoryTest {

    /**
     * Most settings go to the settings store. The second test reads the hardware codec flag from
     * the debug store.
     */
    private final PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication(), new Gson(), "settings");
    private final PreferenceStore debugPrefs = new PreferenceStore(RuntimeEnvironment.getApplication(), new Gson(), "debug");

    /** A server that answers every call with [answer], or fails when it is an exception. */
    private static FirebirdApi server(Object answer) {
        // Every method of the proxy gets the same outcome whatever the method or arguments, so the
        // repository receives this answer from any call it makes.
        return (FirebirdApi) Proxy.newProxyInstance(FirebirdApi.class.getClassLoader(),
                new Class<?>[] {FirebirdApi.class}, (proxy, method, args) -> {
                    // An exception as the answer is thrown from every call, so the server fails on
                    // every request.
                    if (answer instanceof Exception) throw (Exception) answer;
                    return answer;
                });
    }

    /**
     * runBlocking runs the suspend call on the test thread until it completes. The lambda passes
     * the continuation straight through, and the result is cast back to Boolean.
     */
    private static boolean updateRequired(SettingsRepository repository) throws InterruptedException {
        return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> repository.isUpdateRequired(continuation));
    }

    @Test
    public void updateIsForcedOnlyWhenAvailableAndMandatory() throws InterruptedException {
        // Only available plus mandatory forces an update. (true, mandatory) gives true, while
        // (true, optional) and (false, mandatory) give false.
        assertTrue(updateRequired(new SettingsRepository(prefs, debugPrefs, server(new UpdateInfo(true, "mandatory")))));
        assertFalse(updateRequired(new SettingsRepository(prefs, debugPrefs, server(new UpdateInfo(true, "optional")))));
        assertFalse(updateRequired(new SettingsRepository(prefs, debugPrefs, server(new UpdateInfo(false, "mandatory")))));
        // A failing call gives false instead of throwing out of the check.
        assertFalse(updateRequired(new SettingsRepository(prefs, debugPrefs, server(new IOException("offline")))));
    }

    @Test
    public void meetingSettingsReadTheirSeparateKeysOverTheStoredObject() {
        // The server answers null; this test reads only stored settings.
        SettingsRepository repository = new SettingsRepository(prefs, debugPrefs, server(null));
        RalvoTor stored = new RalvoTor();
        stored.setMicVolume(3);
        stored.setNoiseSuppression(false);
        // The stored object says mic volume 3 and noise suppression off.
        prefs.putObject(stored, "MEETING_SETTINGS");
        prefs.putBoolean("DSCP", true);
        prefs.putInt("VIDEO_QUALITY_WIFI_2", VideoQuality.LOW.ordinal());
        // The separate MIC_VOLUME key holds 7, which must win over the object's 3.
        prefs.putInt("MIC_VOLUME", 7);
        // The hardware codec flag is written to the debug store, not to the settings store.
        debugPrefs.putBoolean("USE_HW_CODEC", false);
        repository.setPreset(VideoFilterType.BLUR);

        RalvoTor settings = repository.getMeetingMode();
        // Noise suppression comes out true although the stored object says false. Its separate key
        // was never written, so that key's value wins over the object's field.
        assertTrue(settings.getNoiseSuppression());
        assertEquals(VideoQuality.LOW, settings.getWifiVideoQuality());
        // The wifi key holds the ordinal of LOW, so it maps back to LOW. No cellular key was
        // written, so that quality falls back to DEFAULT.
        assertEquals(VideoQuality.DEFAULT, settings.getCellularVideoQuality());
        assertEquals(7, settings.getMicVolume());
        assertFalse(settings.getUseHwCodec());
        assertEquals(VideoFilterType.BLUR, settings.getVideoFilterType());
        // The preset set on the repository appears both as the settings' filter type and as the
        // selected preset.
        assertEquals(VideoFilterType.BLUR, repository.getSelectedPreset());
    }
}
