/*
 * Checks NotificationMapper and MeetingDialogMapper against the app's real string resources under
 * Robolectric, so the asserted texts are the ones the app would show. Each test builds a
 * notification or dialog directly from domain objects and checks its type, text, removal flag, id
 * or data. No LiveData or threading is involved.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.dialog.AlertMessage;
import app.meeting.dialogs.MeetingDialogMapper;
import app.meeting.error.MeetingError;
import app.meeting.error.MeetingError.MeetingErrorType;
import app.meeting2.AttendeeNotification;
import app.notification.domain.JoinRequestNotificationData;
import app.notification.domain.MeetingNotification;
import app.notification.domain.MeetingNotification.NotificationType;
import app.util.ContextHelper;
import java.util.Arrays;
import java.util.Collections;
import model.AttendeeJoinRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import resources.ResourcesProvider;

/** In-meeting notifications and error dialogs built from meeting events (jobs 15, 16, 18, 24, 25). */
@RunWith(RobolectricTestRunner.class)
public class NotificationMappingTest {

    /**
     * These fields are rebuilt for every test method, because JUnit 4 makes a new instance per
     * test, so no mapper state carries over between tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private final ResourcesProvider resources = new ContextHelper(context);

    private final NotificationMapper mapper = new NotificationMapper(resources);

    @Test
    public void joinRequestsNameTheFirstOrCountThemAndNoneClearsTheNotification() {
        // An empty request list gives a notification that is flagged for removal and has no data,
        // which is how a join-request notice that is already shown gets withdrawn.
        MeetingNotification cleared = mapper.createJoinRequestNotification(Collections.emptyList());
        assertTrue(cleared.getRemove());
        assertNull(cleared.getData());

        AttendeeJoinRequest anna = new AttendeeJoinRequest("1", "anna@example.com", "Anna", null);
        // With a single request, the text names that requester and the data also carries their
        // email.
        JoinRequestNotificationData one = (JoinRequestNotificationData)
                mapper.createJoinRequestNotification(Collections.singletonList(anna)).getData();
        assertEquals("Anna asks to join the meeting", one.getText());
        assertEquals("anna@example.com", one.getEmail());

        AttendeeJoinRequest bob = new AttendeeJoinRequest("2", "bob@example.com", "Bob", null);
        // With two requests, the text changes to a count, here 2. getName still returns the first
        // request's name.
        JoinRequestNotificationData two = (JoinRequestNotificationData)
                mapper.createJoinRequestNotification(Arrays.asList(anna, bob)).getData();
        assertEquals("2 people ask to join the meeting", two.getText());
        assertEquals("Anna", two.getName());
    }

    @Test
    public void onlyAFailedMessageIsAnErrorAndSecurityRestrictionsCombine() {
        // Of these attendee events, only a failed message send maps to the ERROR type. A join maps
        // to an attendee-list change whose data is the plain text itself.
        assertEquals(NotificationType.ERROR, mapper.createAttendeeNotification(
                new AttendeeNotification(AttendeeNotification.Type.MESSAGE_SEND_FAILED, "Anna", false)).getType());
        MeetingNotification joined = mapper.createAttendeeNotification(
                new AttendeeNotification(AttendeeNotification.Type.ATTENDEE_JOINED, "Anna", false));
        assertEquals(NotificationType.ATTENDEE_LIST_CHANGE, joined.getType());
        assertEquals("Anna joined", joined.getData());

        // Both flags true combine into one text that names microphones and cameras. Only the
        // second flag gives the cameras-only text. Both false gives null, meaning no notification
        // at all.
        assertEquals("The host turned off microphones and cameras",
                mapper.createSecurityRestrictionNotification(true, true).getData());
        assertEquals("The host turned off cameras", mapper.createSecurityRestrictionNotification(false, true).getData());
        assertNull(mapper.createSecurityRestrictionNotification(false, false));
    }

    @Test
    public void errorDialogsByErrorType() {
        // Unlike NotificationMapper, the dialog mapper also takes the context.
        MeetingDialogMapper dialogs = new MeetingDialogMapper(context, resources);
        assertEquals("The meeting is locked",
                dialogs.errorDialog(new MeetingError(MeetingErrorType.LOCKED, null)).getTitle());
        // A null result means this error type gets no dialog from that method: no-internet from
        // errorDialog, and not-started from joinErrorDialog.
        assertNull(dialogs.errorDialog(new MeetingError(MeetingErrorType.NO_INTERNET, null)));
        assertNull(dialogs.joinErrorDialog(new MeetingError(MeetingErrorType.NOT_STARTED, null)));

        // The error's extra string is passed into the dialog's data bundle under "string_arg", and
        // the dialog id is the error type's name. joinErrorDialog gives the same id even when the
        // extra is null.
        AlertMessage otherApp = dialogs.errorDialog(new MeetingError(MeetingErrorType.MCU_MEETING, "123456789"));
        assertEquals("MCU_MEETING", otherApp.getId());
        assertEquals("123456789", otherApp.getData().getString("string_arg"));
        assertEquals("MCU_MEETING", dialogs.joinErrorDialog(new MeetingError(MeetingErrorType.MCU_MEETING, null)).getId());
    }
}
