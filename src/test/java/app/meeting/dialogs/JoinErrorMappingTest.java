/*
 * Checks MeetingDialogMapper.errorDialog, which turns a MeetingError into an AlertMessage, using
 * real resources from the Robolectric application. Expected texts are read through the same
 * context, so each assertion compares against the resource string rather than a literal. Some
 * error types map to no alert and give null. Two types carry the message given with the error into
 * the dialog's data bundle.
 */
package app.meeting.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import app.dialog.AlertMessage;
import app.meeting.error.MeetingError;
import app.meeting.error.MeetingError.MeetingErrorType;
import app.util.ContextHelper;
import com.necam.mobilemeetings.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The errors a join ends with show their own messages; the old-app and second-meeting dialogs carry the code. */
@RunWith(RobolectricTestRunner.class)
public class JoinErrorMappingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The ContextHelper wraps the same context and acts as the mapper's resources provider.
     */
    private final MeetingDialogMapper mapper = new MeetingDialogMapper(context, new ContextHelper(context));

    /**
     * Builds the error from its type and an optional message and maps it in one step.
     */
    private AlertMessage dialog(MeetingErrorType type, String message) {
        return mapper.errorDialog(new MeetingError(type, message));
    }

    @Test
    public void eachEndOfAMeetingHasItsOwnMessage() {
        // These errors pass a null message, so the text shown comes from the type alone.
        assertEquals(context.getString(R.string.error_meeting_locked_message), dialog(MeetingErrorType.LOCKED, null).getMessage());
        assertEquals(context.getString(R.string.error_meeting_full_message), dialog(MeetingErrorType.FULL, null).getMessage());
        assertEquals(context.getString(R.string.error_kicked_by_host), dialog(MeetingErrorType.KICKED, null).getMessage());
        assertEquals(context.getString(R.string.error_meeting_finished_by_host_message),
                dialog(MeetingErrorType.HOST_FINISHED_MEETING, null).getMessage());
        assertEquals(context.getString(R.string.error_meeting_completed), dialog(MeetingErrorType.COMPLETED, null).getMessage());
        // not started goes to the lobby, a password to its dialog: no alert
        assertNull(dialog(MeetingErrorType.NOT_STARTED, "Bob Baker"));
        assertNull(dialog(MeetingErrorType.SECURED_MEETING_PASSWORD_INVALID, null));
    }

    @Test
    public void oldAppAndSecondMeetingDialogsCarryTheCode() {
        AlertMessage mcu = dialog(MeetingErrorType.MCU_MEETING, "555-555-555");
        // The dialog id is the type's name, and the code passed as the error's message is stored
        // under string_arg.
        assertEquals("MCU_MEETING", mcu.getId());
        assertEquals("555-555-555", mcu.getData().getString("string_arg"));
        // The cast selects assertEquals(Object, Object), because getAcceptButton returns a boxed
        // value and a bare int would make the overload ambiguous.
        assertEquals((Integer) R.string.error_old_app_accept_install, mcu.getAcceptButton());

        AlertMessage second = dialog(MeetingErrorType.STARTING_SECOND_MEETING, "777-888-999");
        assertEquals("STARTING_SECOND_MEETING", second.getId());
        assertEquals("777-888-999", second.getData().getString("string_arg"));
    }
}
