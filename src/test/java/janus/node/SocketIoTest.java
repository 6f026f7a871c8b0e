/*
 * Exercises SocketIo while it has never connected. Acknowledged emits must answer at once with an
 * error or with false. The private argument converter must pass on only values of the type asked
 * for.
 */
package janus.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.OkHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Node socket requests made while not connected still answer their callers. */
@RunWith(RobolectricTestRunner.class)
public class SocketIoTest {

    private final SocketIo socketIo = new SocketIo(new Gson(), new OkHttpClient());

    @Test
    public void ackCallbackGetsNotConnectedAtOnce() {
        List<Object> results = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();

        // The callback is a Kotlin function type, so returning Unit.INSTANCE satisfies it from
        // Java.
        socketIo.emitWithAck("client-event", "get-attendees", null, Object.class, (result, error) -> {
            results.add(result);
            errors.add(error);
            return Unit.INSTANCE;
        });

        // Checked straight after the call with no idling: the callback runs synchronously, exactly
        // once.
        assertEquals(1, errors.size());
        assertNull(results.get(0));
        assertEquals("Not connected", errors.get(0).getMessage());
    }

    @Test
    public void clientEventWithAckIsFalseWhenNotConnectedOrEmpty() throws InterruptedException {
        // runBlocking lets the suspend call run from Java and waits for its Boolean.
        Boolean sent = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> socketIo.sendClientEventWithAck("raise-hand", null, continuation));
        assertFalse(sent);

        // A null event also yields false rather than throwing.
        Boolean empty = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> socketIo.sendClientEventWithAck(null, null, continuation));
        assertFalse(empty);
    }

    /** send-chat's acknowledgement is a bare true, read as the Boolean it asks for; a value of another type stays unread. */
    @Test
    public void aBareAckOfTheAskedTypeIsPassedOn() throws Exception {
        // convertArgs is private on the companion, so it is found by reflection and made
        // accessible; the SocketIo instance is its first argument.
        Method convert = SocketIo.Companion.getClass().getDeclaredMethod("convertArgs", SocketIo.class, Class.class, Object.class);
        convert.setAccessible(true);
        assertTrue((Boolean) convert.invoke(SocketIo.Companion, socketIo, boolean.class, true));
        assertFalse((Boolean) convert.invoke(SocketIo.Companion, socketIo, boolean.class, false));
        // The string true is not a Boolean, so it converts to null rather than being parsed.
        assertNull(convert.invoke(SocketIo.Companion, socketIo, boolean.class, "true"));
        assertNull(convert.invoke(SocketIo.Companion, socketIo, boolean.class, null));
    }
}
