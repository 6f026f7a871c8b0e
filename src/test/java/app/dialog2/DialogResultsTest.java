/*
 * Shows dialogs through showDialogFragment aimed at a target fragment. The tests check which
 * callbacks reach the target, in what order and with which data. Target implements both
 * ResultListener and DialogCallbacks, records each call as kind:id and keeps the last Bundle. The
 * main looper is idled after showing and after each click, so fragment transactions and dismissal
 * finish before the assertions.
 */
package app.dialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import app.dialog.ResultListener;
import app.dialog3.ConfirmDialogFragment;
import app.dialog3.DialogCallbacks;
import app.email.domain.UiExtensionsKt;
import com.necam.mobilemeetings.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Dialog results reach the target fragment under the dialog id, with the caller's data. */
@RunWith(RobolectricTestRunner.class)
public class DialogResultsTest {

    /**
     * Public and static with an implicit no-argument constructor, as the fragment manager needs in
     * order to instantiate a fragment.
     */
    public static class Target extends Fragment implements ResultListener, DialogCallbacks {
        final List<String> calls = new ArrayList<>();
        /**
         * Only the most recent bundle is kept, so the assertions see the data of the last
         * callback, the dismissal.
         */
        Bundle lastData;

        private void record(String call, String id, Bundle data) {
            calls.add(call + ":" + id);
            lastData = data;
        }

        @Override public void onDialogPositive(@NonNull String id, @NonNull Bundle data) { record("positive", id, data); }
        @Override public void onDialogNegative(@NonNull String id, @NonNull Bundle data) { record("negative", id, data); }
        @Override public void onDialogNeutral(@NonNull String id, @NonNull Bundle data) { record("neutral", id, data); }
        @Override public void onDialogCancel(@NonNull String id, @NonNull Bundle data) { record("cancel", id, data); }
        @Override public void onDialogAction(@NonNull String id, @NonNull Bundle data) { record("action", id, data); }
        @Override public void onDialogDismissed(@NonNull String id, @NonNull Bundle data) { record("dismissed", id, data); }
    }

    private AppCompatActivity activity;
    private final Target target = new Target();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the target at once, so it is in the manager before a dialog names it as
        // its target.
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
    }

    private static Bundle data() {
        Bundle data = new Bundle();
        data.putString("meeting", "123");
        return data;
    }

    @Test
    public void messageDialogReportsTheClickThenTheDismissalWithCheckBoxAndData() {
        // A message dialog with id dlg, a checkbox label, join and cancel buttons, and the
        // caller's bundle.
        MessageDialog dialog = MessageDialog.Companion.newInstance(activity, "dlg", "Leave?", null, "Title",
                null, "Remember", R.string.button_join, 0, R.string.button_cancel, null, data());
        UiExtensionsKt.showDialogFragment(dialog, target, null, null, 101);
        // Idling lets the show transaction commit, so getDialog returns the built AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog shown = (AlertDialog) dialog.getDialog();
        ((CheckBox) shown.findViewById(R.id.checkBox)).setChecked(true);
        // The positive click is reported first, then the dismissal arrives as cancel, both under
        // the id dlg.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("positive:dlg", "cancel:dlg"), target.calls);
        // The checkbox state joins the caller's bundle under check_box, next to the meeting entry
        // passed in.
        assertTrue(target.lastData.getBoolean("check_box"));
        assertEquals("123", target.lastData.getString("meeting"));
    }

    @Test
    public void confirmDialogCallsTheDialogCallbacks() {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.Companion.newInstance(activity, "start", "Start?", null,
                null, null, null, android.R.string.ok, 0, R.string.button_cancel, data(), null);
        // The confirm dialog goes to the same target but reports through the DialogCallbacks
        // methods.
        UiExtensionsKt.showDialogFragment(dialog, target, null, null, 101);
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The negative click is followed by dismissed, where the message dialog reported cancel.
        // The caller's bundle still arrives.
        assertEquals(List.of("negative:start", "dismissed:start"), target.calls);
        assertEquals("123", target.lastData.getString("meeting"));
    }

    @Test
    public void aTargetOutsideTheManagerGetsNoDialog() {
        MessageDialog dialog = MessageDialog.Companion.newInstance(activity, "lost", "m", null, null,
                null, null, R.string.button_join, 0, 0, null, data());
        // The target is a new Target that was never added to a manager, and the activity's manager
        // is passed explicitly.
        UiExtensionsKt.showDialogFragment(dialog, new Target(), activity.getSupportFragmentManager(), null, 101);
        shadowOf(Looper.getMainLooper()).idle();

        // No fragment is added under the dialog's tag, so nothing is shown for the unattached
        // target.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("lost"));
    }
}
