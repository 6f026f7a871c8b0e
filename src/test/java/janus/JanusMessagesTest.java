/*
 * Serializes Janus requests with Gson and checks the JSON fields the server would receive; it also
 * parses an error reply back into an exception. Every outgoing message is built from one attached
 * handle, so the session and handle ids in the output trace back to it. Candidate sending is
 * captured by overriding sendEvent, so nothing goes over a socket.
 */
package janus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.logging.LogManager;
import app.signaling.janus.JSEP;
import app.video.codec.CodecType;
import app.videoroom.message.ConfigureMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import janus.message.JanusDetachMessage;
import janus.message.JanusMessage;
import janus.plugin.SessionCandidateSender;
import janus.response.ResultData;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/** Janus request building (ids, trickle, detach/destroy, configure) and error replies. */
@RunWith(RobolectricTestRunner.class)
public class JanusMessagesTest {

    private final Gson gson = new Gson();

    /**
     * An attached handle: session 11 and opaque id videoroom-1 come from the constructor, and
     * handle 22 is set after attach. The asserts look for these values in the output.
     */
    private PluginData attachedHandle() {
        PluginData data = new PluginData("videoroom-1", 11L);
        data.setHandleId(22L);
        return data;
    }

    /**
     * Turns a message into Gson's JSON tree, so the assertions check field names as serialized
     * rather than through getters.
     */
    private JsonObject json(Object message) {
        return gson.toJsonTree(message).getAsJsonObject();
    }

    @Test
    public void candidatesGoOutAsTrickleOfTheHandleWithoutThePrefix() {
        List<JanusMessage> sent = new ArrayList<>();
        SessionCandidateSender sender = new SessionCandidateSender(attachedHandle(), "test",
                LogManager.getLogger("test", null)) {
            // Collects each outgoing message in order: index 0 is the candidate and index 1 is the
            // gathering-complete trickle.
            @Override
            public void sendEvent(JanusMessage message) {
                sent.add(message);
            }
        };

        sender.sendIceCandidate(new IceCandidate("0", 1, "candidate:842163049 1 udp 1677729535 1.2.3.4 5000 typ srflx"));
        sender.onGatheringComplete();

        JsonObject trickle = json(sent.get(0));
        assertEquals("trickle", trickle.get("janus").getAsString());
        assertEquals(11L, trickle.get("session_id").getAsLong());
        assertEquals(22L, trickle.get("handle_id").getAsLong());
        assertEquals("videoroom-1", trickle.get("opaque_id").getAsString());
        JsonObject candidate = trickle.getAsJsonObject("candidate");
        // The leading candidate: prefix of the SDP line is stripped before sending.
        assertEquals("842163049 1 udp 1677729535 1.2.3.4 5000 typ srflx", candidate.get("candidate").getAsString());
        assertEquals("0", candidate.get("sdpMid").getAsString());
        assertEquals(1, candidate.get("sdpMLineIndex").getAsInt());
        // A real candidate carries no completed flag; only the end-of-gathering trickle sets it.
        assertFalse(candidate.has("completed"));

        JsonObject done = json(sent.get(1));
        assertEquals("trickle", done.get("janus").getAsString());
        assertTrue(done.getAsJsonObject("candidate").get("completed").getAsBoolean());
        assertEquals(22L, done.get("handle_id").getAsLong());
    }

    @Test
    public void detachEndsOneHandleAndDestroyTheWholeSession() {
        // Built from a handle, the message detaches only that handle.
        JsonObject detach = json(new JanusDetachMessage(attachedHandle()));
        assertEquals("detach", detach.get("janus").getAsString());
        assertEquals(22L, detach.get("handle_id").getAsLong());

        // Built from a session id alone, the message destroys the session and carries no
        // handle_id.
        JsonObject destroy = json(new JanusDetachMessage(11L));
        assertEquals("destroy", destroy.get("janus").getAsString());
        assertEquals(11L, destroy.get("session_id").getAsLong());
        assertFalse(destroy.has("handle_id"));
    }

    @Test
    public void configureCarriesTheOfferBesideALowercaseCodecBody() {
        JSEP offer = new JSEP(new SessionDescription(SessionDescription.Type.OFFER, "v=0"));
        // The asserts show that the two booleans after the codec become audio true and video false
        // in the body.
        JsonObject configure = json(new ConfigureMessage(offer, attachedHandle(), CodecType.H264, true, false, null));

        assertEquals("message", configure.get("janus").getAsString());
        assertEquals("offer", configure.getAsJsonObject("jsep").get("type").getAsString());
        assertEquals("v=0", configure.getAsJsonObject("jsep").get("sdp").getAsString());
        JsonObject body = configure.getAsJsonObject("body");
        assertEquals("configure", body.get("request").getAsString());
        // CodecType.H264 is written in lower case, as h264.
        assertEquals("h264", body.get("videocodec").getAsString());
        assertTrue(body.get("audio").getAsBoolean());
        assertFalse(body.get("video").getAsBoolean());
    }

    @Test
    public void errorReplyBecomesAnExceptionWithCodeAndReason() {
        // Gson fills ResultData from the raw error reply, as it would from a received frame.
        ResultData<?> reply = gson.fromJson(
                "{\"janus\":\"error\",\"transaction\":\"t1\",\"error\":{\"code\":458,\"reason\":\"No such session\"}}",
                ResultData.class);

        assertTrue(reply.hasError());
        assertEquals("t1", reply.getTransaction());
        // toException joins the code and the reason with a comma, which gives 458, No such
        // session.
        assertEquals("458, No such session", reply.getError().toException().getMessage());
        assertEquals(458, reply.getError().toException().getCode());
    }
}
