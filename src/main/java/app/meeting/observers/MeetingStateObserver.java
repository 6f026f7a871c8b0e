package app.meeting.observers;

import androidx.lifecycle.Observer;

/**
 * kinds 0 through 4 pick distinct handlers, and any other value means video disabled.
 */
public final class MeetingStateObserver implements Observer {
    public final int kind;
    public final MeetingFullscreenMediator owner;

    public MeetingStateObserver(MeetingFullscreenMediator meetingFullscreenMediator, int i) {
        this.kind = i;
        this.owner = meetingFullscreenMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        switch(this.kind) {
            case 0: {
                MeetingFullscreenMediator.onMeetingScreenVisibleChanged(this.owner, (Boolean) obj);
                return;
            }
            case 1: {
                MeetingFullscreenMediator.onHasDataChanged(this.owner, (Boolean) obj);
                return;
            }
            case 2: {
                // Only kind 2 expects an Integer; giving it a Boolean LiveData throws
                // ClassCastException.
                MeetingFullscreenMediator.onAttendeeCountChanged(this.owner, (Integer) obj);
                return;
            }
            case 3: {
                MeetingFullscreenMediator.onScreenShareVisibleChanged(this.owner, (Boolean) obj);
                return;
            }
            case 4: {
                MeetingFullscreenMediator.onConnectingVisibleChanged(this.owner, (Boolean) obj);
                return;
            }
            default: {
            }
        }
        // Reached for kind 5 and above, or for negative kinds.
        MeetingFullscreenMediator.onVideoDisabledChanged(this.owner, (Boolean) obj);
    }
}
