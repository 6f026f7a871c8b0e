/*
 * Tests the analytics pieces one at a time under Robolectric. ActivityLifecycleTracker posts
 * lifecycle messages on the static TransitionBus, and GatedPersist drops events while persisting
 * is off. A persist wrapper restores activity class names from the mapping file. NetDispatcher
 * polls a batch store on a main-looper Handler and deletes a batch only after a successful upload.
 * Each test builds its own collaborators as lambdas or anonymous classes that record what they
 * receive.
 */
package app.di.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import app.core.BatchRequest;
import app.core.EventPersist;
import app.core.TransitionBus;
import app.core.TransitionListener;
import app.core.TransitionMessage;
import com.heapanalytics.__shaded__.com.google.protobuf.Empty;
import com.heapanalytics.android.internal.EventProtos;
import com.heapanalytics.android.internal.l0_2;
import com.heapanalytics.android.internal.r_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The copied Heap tracking rules: lifecycle messages, the persist gate, class name mapping, upload poll. */
@RunWith(RobolectricTestRunner.class)
public class HeapTrackingTest {

    /**
     * The smallest possible message, told apart from others only by its id.
     */
    private static EventProtos.Message message(long id) {
        return EventProtos.Message.newBuilder().setId(id).build();
    }

    @Test
    public void rotationIsAnnouncedBeforeTheStopOfItsActivity() {
        List<TransitionMessage> messages = new ArrayList<>();
        TransitionListener listener = messages::add;
        TransitionBus.register(listener);
        try {
            AtomicInteger touches = new AtomicInteger();
            // The runnable counts its calls; the test expects one per stop.
            ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(touches::incrementAndGet);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            // A plain stop produces a single ACTIVITY_STOPPED.
            tracker.onActivityStopped(activity);
            // Setting the activity's private field makes isChangingConfigurations() return true,
            // as during a rotation, without rotating.
            ReflectionHelpers.setField(activity, "mChangingConfigurations", true);
            tracker.onActivityStopped(activity);

            // Three messages in all. The first stop gives ACTIVITY_STOPPED. The rotating stop
            // gives CONFIGURATION_CHANGE_STARTED, then its own ACTIVITY_STOPPED, whose payload is
            // the activity.
            assertEquals(3, messages.size());
            assertEquals(TransitionMessage.MessageType.ACTIVITY_STOPPED, messages.get(0).getType());
            assertEquals(TransitionMessage.MessageType.CONFIGURATION_CHANGE_STARTED, messages.get(1).getType());
            assertEquals(TransitionMessage.MessageType.ACTIVITY_STOPPED, messages.get(2).getType());
            assertEquals(activity, messages.get(2).getPayload());
            assertEquals(2, touches.get());
        } finally {
            // The bus is static, so a listener left registered would keep collecting messages from
            // later tests.
            TransitionBus.unregister(listener);
        }
    }

    @Test
    public void gateDropsMessagesWhilePersistingIsOff() {
        List<Long> persisted = new ArrayList<>();
        // The wrapped persist records the ids of the messages that get through the gate.
        GatedPersist gate = new GatedPersist(new EventPersist() {
            @Override public void persist(EventProtos.Message m) { persisted.add(m.getId()); }
            @Override public void close(boolean flushEvents) { }
        });

        // Message 1 passes. PERSIST_DISABLED drops 2. ACTIVITY_STARTED does not reopen the gate,
        // so 3 is dropped too. PERSIST_ENABLED then lets 4 through, giving [1, 4].
        gate.persist(message(1));
        gate.onMessage(TransitionMessage.of(TransitionMessage.MessageType.PERSIST_DISABLED));
        gate.persist(message(2));
        gate.onMessage(TransitionMessage.of(TransitionMessage.MessageType.ACTIVITY_STARTED));
        gate.persist(message(3));
        gate.onMessage(TransitionMessage.of(TransitionMessage.MessageType.PERSIST_ENABLED));
        gate.persist(message(4));

        List<Long> expected = new ArrayList<>();
        expected.add(1L);
        expected.add(4L);
        assertEquals(expected, persisted);
    }

    @Test
    public void persistedMessagesGetTheirClassNamesBackFromTheMappingFile() {
        List<EventProtos.Message> persisted = new ArrayList<>();
        List<Boolean> closed = new ArrayList<>();
        // The inner persist records each message it receives and each flag close is called with.
        DeobfuscatingPersist persist = new DeobfuscatingPersist(new EventPersist() {
            @Override public void persist(EventProtos.Message m) { persisted.add(m); }
            @Override public void close(boolean flushEvents) { closed.add(flushEvents); }
        });
        // Only the nested pageview activity class name, a.b, is set, so the test sees exactly
        // whether that field is rewritten.
        EventProtos.Message message = EventProtos.Message.newBuilder().setId(1)
                .setPageviewInfo(EventProtos.PageviewInfo.newBuilder()
                        .setActivity(EventProtos.ActivityInfo.newBuilder().setClassName("a.b")))
                .build();

        persist.persist(message);
        // A message with no pageview info must pass through with its id unchanged.
        persist.persist(message(2));
        persist.close(true);

        // Both messages reach the inner persist, and a.b has been replaced by the name the mapping
        // file gives.
        assertEquals(2, persisted.size());
        assertEquals("com.example.RealActivity",
                persisted.get(0).getPageviewInfo().getActivity().getClassName());
        assertEquals(2, persisted.get(1).getId());
        // close(true) reaches the inner persist once, with the same flag.
        assertEquals(Collections.singletonList(true), closed);
    }

    @Test
    public void uploadedBatchIsDeletedOnlyAfterSuccessfulResponse() {
        // A batch holding the single message with id 7.
        EventProtos.MessageBatch events = EventProtos.MessageBatch.newBuilder().addEvents(message(7)).build();
        BatchHolder batch = new BatchHolder(events, 7);
        List<BatchHolder> deleted = new ArrayList<>();
        List<BatchRequest<?>> sent = new ArrayList<>();
        // The store stub always hands out the same batch from f() and records each d() call, which
        // is how the test sees a deletion.
        r_2 store = new r_2() {
            @Override public BatchHolder f() { return batch; }
            @Override public void d(BatchHolder b) { deleted.add(b); }
        };
        // The sender only collects requests. The test feeds responses by hand through each
        // request's listener.
        l0_2 sender = sent::add;
        NetDispatcher dispatcher = new NetDispatcher(new Handler(Looper.getMainLooper()), store, sender);

        // start sends nothing at once; the first poll runs only after time passes on the main
        // looper.
        dispatcher.start();
        assertTrue(sent.isEmpty());
        // Advancing the main looper's clock by 15 seconds runs the first poll, which sends the
        // stored batch.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        assertEquals(1, sent.size());
        assertEquals(events, sent.get(0).batch);

        // A 503 response leaves the batch in the store.
        sent.get(0).listener.onResponse(503, null, null, null);
        assertTrue(deleted.isEmpty());
        // A 200 response with an empty body deletes exactly the batch that was sent.
        sent.get(0).listener.onResponse(200, null, Empty.getDefaultInstance(), null);
        assertEquals(1, deleted.size());
        assertEquals(batch, deleted.get(0));

        // Polling goes on every interval while running.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
        // The stub store still hands out the same batch, so the next poll sends a second request.
        assertEquals(2, sent.size());
        assertNotNull(sent.get(1).listener);
    }
}
