/*
 * Routes observed values to MeetingNotificationsMediator: a Boolean connecting state for kind 0,
 * otherwise a List of notifications.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

import java.util.List;

public final class ListStateObserver implements Observer {
    public final int kind;
    public final MeetingNotificationsMediator owner;

    public ListStateObserver(MeetingNotificationsMediator meetingNotificationsMediator, int i) {
        this.kind = i;
        this.owner = meetingNotificationsMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        // The List cast is raw, so element types are not checked here; a value that is not a List
        // throws ClassCastException.
        switch(this.kind) {
            case 0: {
                this.owner.onConnectingChanged((Boolean) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onNotifications((List) obj);
    }
}
