/*
 * Feeds LiveData changes into MeetingFullscreenMediator, with one callback for each kind from 0 to
 * 4 and onVideoDisabledChanged for any other kind; each instance serves exactly one callback.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

public final class MeetingStateObserver implements Observer {
    public final int kind;
    public final MeetingFullscreenMediator owner;

    public MeetingStateObserver(MeetingFullscreenMediator meetingFullscreenMediator, int i) {
        this.kind = i;
        this.owner = meetingFullscreenMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        // Kind 2 is the one numeric case: its value is cast to Integer for the attendee count,
        // while every other arm casts to Boolean.
        switch(this.kind) {
            case 0: {
                this.owner.onMeetingScreenVisibleChanged((Boolean) obj);
                return;
            }
            case 1: {
                this.owner.onHasDataChanged((Boolean) obj);
                return;
            }
            case 2: {
                this.owner.onAttendeeCountChanged((Integer) obj);
                return;
            }
            case 3: {
                this.owner.onScreenShareVisibleChanged((Boolean) obj);
                return;
            }
            case 4: {
                this.owner.onConnectingVisibleChanged((Boolean) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onVideoDisabledChanged((Boolean) obj);
    }
}
