/*
 * A click handler bound to an EndToEndAttendeeFragment that dispatches by the int given at
 * construction. With 0, the clicked view goes to onLeaveMeetingClicked; with any other value, it
 * goes to onSubmitKeyClicked. Each instance keeps one action for its lifetime.
 */
package e2e;

import android.view.View;

import net.evvotec.anymeeting.ui.features.meeting.e2e.attendee.EndToEndAttendeeFragment;

public final /* synthetic */ class EndToEndClickListener implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ EndToEndAttendeeFragment f$0;

    public /* synthetic */ EndToEndClickListener(EndToEndAttendeeFragment endToEndAttendeeFragment, int i) {
        this.$r8$classId = i;
        this.f$0 = endToEndAttendeeFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                this.f$0.onLeaveMeetingClicked(view);
                return;
            default:
                this.f$0.onSubmitKeyClicked(view);
                return;
        }
    }
}
