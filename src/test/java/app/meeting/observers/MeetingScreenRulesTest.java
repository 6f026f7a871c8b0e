/*
 * Exercises the LiveData mediators behind the meeting screen: each test feeds MutableLiveData
 * sources and reads the mediator's value. Every mediator gets a no-op observeForever first so it
 * is active and listens to its sources. Where results may be posted, the test runs
 * ShadowLooper.idleMainLooper before reading; other values are read straight after setValue. Event
 * wrappers carry one-shot values. getContentIfNotHandled hands content out once, and isHandled
 * shows whether a mediator consumed an event.
 */
package app.meeting.observers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.lifecycle.MutableLiveData;
import app.meeting.dialogs.MeetingDialogMapper;
import app.meeting.attendees.NotificationEventsMediator;
import app.meeting.error.MeetingError;
import app.meeting.error.MeetingError.MeetingErrorType;
import app.meeting.model.MeetingSecuritySettings;
import app.attendee.AttendeeItem;
import app.dialog.Emoji;
import app.janus.model.ConnectionState;
import app.meeting.model2.EmojiReaction;
import app.meeting.model2.VideoData;
import app.meeting.ui.MeetingErrorMessageLiveData;
import app.notification.NotificationMapper;
import app.notification.domain.JoinRequestNotificationData;
import app.notification.domain.MeetingNotification;
import app.notification.domain.MeetingNotification.NotificationType;
import app.util.ContextHelper;
import app.util.event.Event;
import com.necam.mobilemeetings.R;
import emoji.EmojiItem;
import emoji.EmojiReactionLiveData;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import model.AttendeeJoinRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import resources.ResourcesProvider;

/** Meeting screen state: host controls, video layout, low light, toasts, reactions and error texts (jobs 19, 20, 21, 32, 15). */
@RunWith(RobolectricTestRunner.class)
public class MeetingScreenRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private final ResourcesProvider resources = new ContextHelper(context);

    /**
     * Only the third constructor flag changes between calls, so the host-controls test toggles
     * exactly that flag.
     */
    private static MeetingSecuritySettings webcam(boolean canUnmuteWebcam) {
        return new MeetingSecuritySettings(true, true, canUnmuteWebcam, true, true, true, false, true);
    }

    /**
     * Builds a notification from a type and its data, with null and false for the remaining
     * arguments.
     */
    private static MeetingNotification toast(NotificationType type, Object data) {
        return new MeetingNotification(type, data, null, false);
    }

    @Test
    public void hostControlsAreOffWhileVideoStartsAndNeedWebcamRightsForNonHosts() {
        MutableLiveData<Boolean> host = new MutableLiveData<>(false);
        MutableLiveData<MeetingSecuritySettings> settings = new MutableLiveData<>(webcam(false));
        MutableLiveData<Boolean> initialising = new MutableLiveData<>(true);
        // The last argument, 0, is passed as it stands.
        HostControlsMediator controls = new HostControlsMediator(host, settings, initialising, 0);
        controls.observeForever(value -> { });
        // Controls stay off while video is initialising, whatever the other inputs.
        assertFalse(controls.getValue());

        initialising.setValue(false);
        // Trace: initialising over, not host, webcam flag false gives off; the flag true gives on;
        // the flag false again but host true gives on.
        assertFalse(controls.getValue());
        settings.setValue(webcam(true));
        assertTrue(controls.getValue());
        settings.setValue(webcam(false));
        host.setValue(true);
        assertTrue(controls.getValue());
    }

    @Test
    public void noVideoWinsOverActiveTalkerWhichWinsOverGrid() {
        MutableLiveData<Boolean> videoDisabled = new MutableLiveData<>(false);
        MutableLiveData<Boolean> activeTalker = new MutableLiveData<>(false);
        // Precedence is checked by switching inputs on in rising order: active talker overrides
        // grid, then disabled video overrides both.
        VideoLayoutModeMediator mode = new VideoLayoutModeMediator(videoDisabled, activeTalker);
        mode.observeForever(value -> { });
        assertEquals(VideoLayoutMode.GRID, mode.getValue());
        activeTalker.setValue(true);
        assertEquals(VideoLayoutMode.ACTIVE_TALKER, mode.getValue());
        videoDisabled.setValue(true);
        assertEquals(VideoLayoutMode.NO_VIDEO, mode.getValue());
    }

    @Test
    public void lowLightIsReportedAtTwentyPercentOrLessOnlyWithVideo() {
        MutableLiveData<Collection<VideoData>> videoIn = new MutableLiveData<>();
        MutableLiveData<VideoData> videoOut = new MutableLiveData<>();
        MutableLiveData<Boolean> videoDisabled = new MutableLiveData<>(false);
        LowLightVideoMediator lowLight = new LowLightVideoMediator(videoIn, videoOut, videoDisabled);
        lowLight.observeForever(value -> { });

        // Brightness 15 is under the 20 limit, but without an outgoing video no event is emitted
        // and the value stays null.
        lowLight.setBrightness(15f);
        ShadowLooper.idleMainLooper();
        assertNull(lowLight.getValue());

        // Once an outgoing video arrives, the stored brightness of 15 is reported as low light.
        videoOut.setValue(new VideoData(1L, "Me", "", null, true, null, true, false, true,
            ConnectionState.CONNECTED, null, true));
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, lowLight.getValue().getContent());

        // Brightness 50 is above 20, so an event with false follows.
        lowLight.setBrightness(50f);
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, lowLight.getValue().getContent());

        lowLight.setBrightness(10f);
        ShadowLooper.idleMainLooper();
        // Brightness 10 alone would count as low, but disabled video forces false.
        videoDisabled.setValue(true);
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, lowLight.getValue().getContent());
    }

    @Test
    public void sameTypeToastReplacesTheShownOneAndJoinRequestsWaitForReconnection() {
        // The unconfined dispatcher runs coroutine work at once on the calling thread, so results
        // are ready after the looper is idled.
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined());
        MutableLiveData<List<Event<MeetingNotification>>> source = new MutableLiveData<>();
        // Starting as connecting makes join requests wait.
        MutableLiveData<Boolean> connecting = new MutableLiveData<>(true);
        MeetingNotificationsMediator toasts =
            new MeetingNotificationsMediator(new NotificationMapper(resources), scope, source, connecting);
        toasts.observeForever(value -> { });

        AttendeeJoinRequest anna = new AttendeeJoinRequest("1", "anna@example.com", "Anna", null);
        MeetingNotification join = toast(NotificationType.JOIN_REQUEST,
            new JoinRequestNotificationData("anna@example.com", "Anna", null, "Anna asks to join", Collections.singletonList(anna)));
        source.setValue(Collections.singletonList(new Event<>(join)));
        ShadowLooper.idleMainLooper();
        // The join request arrives while connecting, so nothing is shown yet.
        assertNull(toasts.getValue());

        connecting.setValue(false);
        ShadowLooper.idleMainLooper();
        // Ending the connection releases the held request, and it is shown.
        assertEquals(join, toasts.getValue());

        MeetingNotification second = toast(NotificationType.JOIN_REQUEST,
            new JoinRequestNotificationData("bo@example.com", "Bo", null, "Bo asks to join", Collections.singletonList(anna)));
        MeetingNotification volume = toast(NotificationType.VOLUME, R.drawable.ic_volume_on);
        source.setValue(java.util.Arrays.asList(new Event<>(second), new Event<>(volume)));
        ShadowLooper.idleMainLooper();
        // The expected value is the second join request, not the volume toast that comes after it
        // in the same list.
        assertEquals(second, toasts.getValue());
        // Cancelling the scope ends the mediator's coroutine work after the test.
        CoroutineScopeKt.cancel(scope, null);
    }

    @Test
    public void errorTextsAreMappedOnceAndOnlyForTheirMode() {
        MeetingDialogMapper mapper = new MeetingDialogMapper(context, resources);
        MutableLiveData<Event<MeetingError>> errors = new MutableLiveData<>();
        // The last argument, 0 or 1, is passed as it stands; the two instances share one error
        // source.
        MeetingErrorMessageLiveData emailText = new MeetingErrorMessageLiveData(mapper, errors, 0);
        MeetingErrorMessageLiveData notFoundText = new MeetingErrorMessageLiveData(mapper, errors, 1);
        emailText.observeForever(value -> { });
        notFoundText.observeForever(value -> { });

        errors.setValue(new Event<>(new MeetingError(MeetingErrorType.EMAIL_INVALID, null)));
        assertEquals(Integer.valueOf(R.string.validation_email_invalid), emailText.getValue());
        // EMAIL_INVALID is expected to give a text only for the instance built with 0; the other
        // keeps null.
        assertNull(notFoundText.getValue());

        Event<MeetingError> notFound = new Event<>(new MeetingError(MeetingErrorType.NOT_FOUND, null));
        errors.setValue(notFound);
        assertEquals(Integer.valueOf(R.string.error_meeting_not_found), notFoundText.getValue());
        // The matching instance marks the event handled, so the same error cannot be mapped again
        // by another reader.
        assertTrue(notFound.isHandled());
    }

    @Test
    public void reactionsOfOthersShowShortNamesAndOwnOnesAreNotRepeated() {
        MutableLiveData<Event<EmojiReaction>> reactions = new MutableLiveData<>();
        // The attendee's id, me, is what marks a later reaction as the user's own.
        MutableLiveData<AttendeeItem> me = new MutableLiveData<>(new AttendeeItem(
            "me", "Anna Maria Berg", null, null, false, false, false, false, false, true, false, true));
        EmojiReactionLiveData shown = new EmojiReactionLiveData(reactions, me);
        shown.observeForever(value -> { });

        reactions.setValue(new Event<>(new EmojiReaction("other", "Bo Ek", Emoji.WOW)));
        EmojiItem item = shown.getValue().getContentIfNotHandled();
        assertEquals(Emoji.WOW, item.getType());
        // Another attendee's two-word name is expected as the first word plus the initial of the
        // second and a dot.
        assertEquals("Bo E.", item.getName());

        reactions.setValue(new Event<>(new EmojiReaction("me", "Anna Maria Berg", Emoji.LOVE)));
        // The user's own reaction coming back from the source yields an event with null content,
        // so it is not shown twice.
        assertNull(shown.getValue().getContentIfNotHandled());

        // postReaction shows the user's own reaction at once. Its name keeps the first word and
        // the second word's initial, and the third word is dropped.
        shown.postReaction(Emoji.APPLAUSE, null);
        EmojiItem own = shown.getValue().getContentIfNotHandled();
        assertEquals(Emoji.APPLAUSE, own.getType());
        assertEquals("Anna M.", own.getName());
    }

    @Test
    public void attendeeListConsumesOnlyJoinRequestEvents() {
        // A join request with null data is enough, since only the type should matter to this
        // mediator.
        Event<MeetingNotification> join = new Event<>(toast(NotificationType.JOIN_REQUEST, null));
        Event<MeetingNotification> error = new Event<>(toast(NotificationType.ERROR, "failed"));
        MutableLiveData<List<Event<MeetingNotification>>> events =
            new MutableLiveData<>(java.util.Arrays.asList(join, error));
        NotificationEventsMediator mediator = new NotificationEventsMediator(events);
        mediator.observeForever(value -> { });
        // Trace: the join event is consumed, the error event is left for other readers, and the
        // mediator emits no value.
        assertTrue(join.isHandled());
        assertFalse(error.isHandled());
        assertNull(mediator.getValue());
    }
}
