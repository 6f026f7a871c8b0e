/*
 * Checks PreferenceStore, built with a Gson and the name prefs, by storing a two-string list under
 * the key list and reading it back as a List. It then stores null under the same key.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    private final PreferenceStore store =
            new PreferenceStore(RuntimeEnvironment.getApplication(), new Gson(), "prefs");

    @Test
    public void objectsRoundTripAndNullRemovesTheKey() {
        // putObject takes the value before the key.
        store.putObject(Arrays.asList("a", "b"), "list");
        assertEquals(Arrays.asList("a", "b"), store.getObject("list", List.class));

        // Null must remove the key, so both the raw string read and the object read return null.
        store.putObject(null, "list");
        assertNull(store.getString("list", null));
        assertNull(store.getObject("list", List.class));
    }
}
