/*
 * Forwards each observed Boolean to one of seven MeetingOptionsMediator callbacks, picked by the
 * kind given at construction, so a single class stands in for seven separate observers.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

public final class ControlsObserver implements Observer {
    public final int kind;
    public final MeetingOptionsMediator owner;

    public ControlsObserver(MeetingOptionsMediator meetingOptionsMediator, int i) {
        this.kind = i;
        // The switch has only a default arm, so owner is assigned for every kind; the final field
        // needs that single path.
        switch(i) {
            default: {
                this.owner = meetingOptionsMediator;
                return;
            }
        }
    }


    @Override
    public final void onChanged(Object obj) {
        // Kinds 0 to 5 each map to their own callback and return; 6 or any other value reaches
        // onAnnotationToolChanged, and every value is cast to Boolean before the call.
        switch(this.kind) {
            case 0: {
                this.owner.onLockEnabledChanged((Boolean) obj);
                return;
            }
            case 1: {
                this.owner.onHostChanged((Boolean) obj);
                return;
            }
            case 2: {
                this.owner.onScreenShareChanged((Boolean) obj);
                return;
            }
            case 3: {
                this.owner.onConnectingChanged((Boolean) obj);
                return;
            }
            case 4: {
                this.owner.onRecordingAnimationChanged((Boolean) obj);
                return;
            }
            case 5: {
                this.owner.onEncryptionChanged((Boolean) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onAnnotationToolChanged((Boolean) obj);
    }
}
