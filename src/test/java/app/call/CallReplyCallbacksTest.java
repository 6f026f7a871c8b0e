/*
 * Tests AckCallback, whose boolean return tells whether a reply finished the wait. A
 * OnceContinuation wrapping a recording Continuation captures what the wait resumes with. An
 * interim ack returns false and resumes nothing. A deciding reply returns true and resumes once,
 * with true only when the room exists.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.meeting.rtc.OnceContinuation;
import app.video.ResultAck;
import janus.response.ResultData;
import java.util.ArrayList;
import java.util.List;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import org.junit.Test;

/** How the peer connections read Janus replies: an "ack" is interim, the next reply decides. */
public class CallReplyCallbacksTest {

    /**
     * Each resume lands here. A successful Kotlin Result reaches Java as the plain value, so the
     * entries are compared with Boolean.TRUE and Boolean.FALSE directly.
     */
    private final List<Object> resumed = new ArrayList<>();

    private OnceContinuation<Boolean> waiting() {
        return new OnceContinuation<>(new Continuation<Boolean>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                resumed.add(result);
            }
        });
    }

    /**
     * Builds a reply that varies only in its janus type; the transaction, id and remaining fields
     * are fixed.
     */
    private static ResultData<ResultAck> reply(String janus) {
        return new ResultData<>(janus, "tx1", 7L, null, null, null, null);
    }

    @Test
    public void ackKeepsWaitingAndTheEventResolves() {
        AckCallback callback = new AckCallback(waiting());
        ResultAck exists = new ResultAck("success", true);

        // An ack returns false, meaning the callback has not finished, and nothing is resumed.
        assertFalse(callback.invoke(reply("ack"), null, null));
        assertTrue(resumed.isEmpty());

        // A success reply whose ResultAck says the room exists finishes the wait and resumes with
        // true exactly once.
        assertTrue(callback.invoke(reply("success"), exists, null));
        assertEquals(1, resumed.size());
        assertEquals(Boolean.TRUE, resumed.get(0));
    }

    @Test
    public void missingOrFailedRoomResolvesFalse() {
        AckCallback noReply = new AckCallback(waiting());
        // An error with no reply still ends the wait and resolves false, without resuming with the
        // exception.
        assertTrue(noReply.invoke(null, null, new IllegalStateException("timeout")));
        AckCallback noRoom = new AckCallback(waiting());
        ResultAck missing = new ResultAck("success", false);
        // A success reply whose ResultAck reports the room missing also resolves false.
        assertTrue(noRoom.invoke(reply("success"), missing, null));

        assertEquals(2, resumed.size());
        assertEquals(Boolean.FALSE, resumed.get(0));
        assertEquals(Boolean.FALSE, resumed.get(1));
    }
}
