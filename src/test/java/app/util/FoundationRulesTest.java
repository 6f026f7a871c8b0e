package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import app.util.event.Event;
import app.util.ext.EventListExtensionsKt;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.evvotec.anymeeting.ui.util.NetworkChangeObserver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/** Event handling of notification lists and the network change observer's listening window. */
@RunWith(RobolectricTestRunner.class)
public class FoundationRulesTest {

    @Test
    public void onlyAcceptedEventsAreMarkedHandled() {
        Event<String> close = new Event<>("close");
        Event<String> other = new Event<>("other");
        Event<String> done = new Event<>("close");
        done.setHandled(true);
        List<Event<String>> list = Arrays.asList(close, other, done);
        AtomicInteger offered = new AtomicInteger();

        EventListExtensionsKt.tryHandleEach(list, s -> {
            offered.incrementAndGet();
            return s.equals("close");
        });

        assertTrue(close.isHandled());
        assertFalse(other.isHandled());
        assertEquals(2, offered.get());
    }

    @Test
    public void networkChangesReachTheListenerOnlyWhileResumed() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        AtomicInteger changes = new AtomicInteger();
        NetworkChangeObserver observer = new NetworkChangeObserver(context,
                (NetworkChangeObserver.NetworkChangeListener) changes::incrementAndGet);
        LifecycleOwner owner = new LifecycleOwner() {
            final LifecycleRegistry registry = new LifecycleRegistry(this);
            @Override public Lifecycle getLifecycle() { return registry; }
        };
        LifecycleRegistry lifecycle = (LifecycleRegistry) owner.getLifecycle();
        Network network = ShadowNetwork.newInstance(1);

        observer.register(lifecycle);
        lifecycle.setCurrentState(Lifecycle.State.STARTED);
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());

        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        shadowOf(manager).getNetworkCallbacks().forEach(cb -> cb.onAvailable(network));
        assertEquals(1, changes.get());

        observer.unregister(lifecycle);
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
        lifecycle.setCurrentState(Lifecycle.State.STARTED);
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }
}
