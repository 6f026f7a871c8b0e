/*
 * Routes a LiveData value to one of two AttendeeCountMediator callbacks, chosen by the kind fixed
 * at construction, so one class can act as either observer.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

import java.util.Collection;

public final class CollectionSwitchObserver implements Observer {
    public final int kind;
    public final AttendeeCountMediator owner;

    public CollectionSwitchObserver(AttendeeCountMediator attendeeCountMediator, int i) {
        this.kind = i;
        this.owner = attendeeCountMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        // Kind 0 goes to onJoinRequestsChanged; every other kind falls through to
        // onAttendeeListChanged after the switch.
        switch(this.kind) {
            case 0: {
                this.owner.onJoinRequestsChanged((Collection) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onAttendeeListChanged((Collection) obj);
    }
}
