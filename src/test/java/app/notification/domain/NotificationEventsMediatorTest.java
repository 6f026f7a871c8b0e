/*
 * Drives NotificationEventsMediator through its LiveData inputs and reads the list of notification
 * events it publishes. The constructor needs a MeetingViewModel, the mapper and many LiveData
 * sources, but only connection state, mute state and join requests are ever set here. Each test
 * first attaches an always-on observer so the mediator is active, then sets input values and
 * drains the main looper before reading the list.
 */
package app.notification.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import androidx.lifecycle.MutableLiveData;
import app.chat.ChatMessage;
import app.meeting.error.MeetingFailureException;
import app.meeting.model2.ConnectionState;
import app.meeting.model2.MuteAction;
import app.meeting.model2.ScreenShareInfo;
import app.meeting.model3.MuteState;
import app.meeting2.AnnotationNotification;
import app.meeting2.AttendeeNotification;
import app.notification.NotificationMapper;
import app.notification.domain.MeetingNotification.NotificationType;
import app.util.ContextHelper;
import app.util.event.Event;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import meeting.MeetingViewModel;
import model.AttendeeJoinRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import resources.ResourcesProvider;

/** The meeting's notification list: one pending per type, the muted notice on connect (jobs 22, 24, 25). */
@RunWith(RobolectricTestRunner.class)
public class NotificationEventsMediatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private final ResourcesProvider resources = new ContextHelper(context);

    /**
     * The proxy's handler answers every call with null, so no real view-model behaviour takes part
     * in these tests.
     */
    private final MeetingViewModel meeting = (MeetingViewModel) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{MeetingViewModel.class}, (p, m, a) -> null);

    private final MutableLiveData<ConnectionState> status = new MutableLiveData<>();
    private final MutableLiveData<MuteState> mute = new MutableLiveData<>();
    private final MutableLiveData<Collection<AttendeeJoinRequest>> joinRequests = new MutableLiveData<>();

    /**
     * The three sources the tests feed are kept in fields. Every other argument is a fresh
     * LiveData that is never given a value.
     */
    private final NotificationEventsMediator mediator = new NotificationEventsMediator(
            meeting, new NotificationMapper(resources), status, mute, new MutableLiveData<Boolean>(),
            joinRequests, new MutableLiveData<MeetingFailureException>(), new MutableLiveData<ScreenShareInfo>(),
            new MutableLiveData<AttendeeNotification>(), new MutableLiveData<MuteAction>(),
            new MutableLiveData<Boolean>(), new MutableLiveData<Event<Boolean>>(),
            new MutableLiveData<AnnotationNotification>(), new MutableLiveData<ChatMessage>(),
            new MutableLiveData<String>(), new MutableLiveData<Event<Boolean>>());

    /**
     * Idles the main looper first so that posted work has run, then copies the current list. A
     * null value, meaning nothing has been published yet, reads as an empty list.
     */
    private List<Event<? extends MeetingNotification>> shown() {
        shadowOf(Looper.getMainLooper()).idle();
        List<? extends Event<? extends MeetingNotification>> list = mediator.getValue();
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /**
     * Cancels this mediator's join-requests timer after each test so it does not outlive the test.
     */
    @After
    public void stopTimer() {
        mediator.cancelJoinRequestsTimer();
    }

    @Test
    public void aMutedAttendeeGetsTheVolumeNoticeOnceConnected() {
        mediator.observeForever(v -> { });
        // The mute state is set before connecting, and CONNECTING alone publishes nothing.
        mute.setValue(new MuteState(true, true, true, false));
        status.setValue(ConnectionState.CONNECTING);
        assertTrue(shown().isEmpty());

        // The VOLUME notice appears only on CONNECTED, exactly once, using the mute state set
        // above.
        status.setValue(ConnectionState.CONNECTED);
        List<Event<? extends MeetingNotification>> list = shown();
        assertEquals(1, list.size());
        assertEquals(NotificationType.VOLUME, list.get(0).getContent().getType());
    }

    @Test
    public void aNewerJoinRequestNotificationReplacesTheOlderAndNoneRemovesIt() {
        mediator.observeForever(v -> { });
        AttendeeJoinRequest anna = new AttendeeJoinRequest("1", "anna@example.com", "Anna", null);
        AttendeeJoinRequest bob = new AttendeeJoinRequest("2", "bob@example.com", "Bob", null);
        // Two values are set before the looper drains, yet only one join-request entry remains,
        // holding the later count-of-2 text. The newer notification replaces the pending one
        // instead of being added.
        joinRequests.setValue(Collections.singletonList(anna));
        joinRequests.setValue(Arrays.asList(anna, bob));
        List<Event<? extends MeetingNotification>> list = shown();
        assertEquals(1, list.size());
        JoinRequestNotificationData data = (JoinRequestNotificationData) list.get(0).getContent().getData();
        assertEquals("2 people ask to join the meeting", data.getText());

        // The empty list still leaves one entry, now a removal marker, instead of dropping the
        // entry from the list.
        joinRequests.setValue(Collections.emptyList());
        list = shown();
        assertEquals(1, list.size());
        assertTrue(list.get(0).getContent().getRemove());
    }
}
