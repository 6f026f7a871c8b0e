/*
 * An editor action listener that forwards each action to either an EndToEndAttendeeFragment or an
 * EnableHostDialog, depending on which constructor built it. The text view, action id and key
 * event pass through unchanged. The target's boolean result is returned, which tells TextView
 * whether the action was consumed.
 */
package e2e;

import android.view.KeyEvent;
import android.widget.TextView;

import e2ee.dialog.EnableHostDialog;

import net.evvotec.anymeeting.ui.features.meeting.e2e.attendee.EndToEndAttendeeFragment;

public final /* synthetic */ class EndToEndEditorActionListener implements TextView.OnEditorActionListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public EndToEndEditorActionListener(EndToEndAttendeeFragment endToEndAttendeeFragment) {
        this.$r8$classId = 0;
        this.f$0 = endToEndAttendeeFragment;
    }

    public EndToEndEditorActionListener(EnableHostDialog enableHostDialog) {
        this.$r8$classId = 1;
        this.f$0 = enableHostDialog;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        boolean onEditorAction;
        // The id set by the constructor decides the cast: 0 means the fragment, and any other
        // value means the dialog.
        switch (this.$r8$classId) {
            case 0:
                onEditorAction = ((EndToEndAttendeeFragment) this.f$0).onKeyEditorAction(textView, i, keyEvent);
                return onEditorAction;
            default:
                onEditorAction = ((EnableHostDialog) this.f$0).onEditorAction(textView, i, keyEvent);
                return onEditorAction;
        }
    }
}
