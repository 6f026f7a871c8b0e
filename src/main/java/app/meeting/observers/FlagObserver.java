/*
 * Dispatches observed values to one of three HostControlsMediator callbacks by kind: video
 * initialising (0), security settings (1), or host status for any other kind.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

import app.meeting.model.MeetingSecuritySettings;

public final class FlagObserver implements Observer {
    public final int kind;
    public final HostControlsMediator owner;

    public FlagObserver(HostControlsMediator hostControlsMediator, int i) {
        this.kind = i;
        this.owner = hostControlsMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        // Only kind 1 expects MeetingSecuritySettings; the other arms cast to Boolean, so a source
        // of the wrong type fails with ClassCastException.
        switch(this.kind) {
            case 0: {
                this.owner.onVideoInitialisingUpdated((Boolean) obj);
                return;
            }
            case 1: {
                this.owner.onSecuritySettingsUpdated((MeetingSecuritySettings) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onHostStatusUpdated((Boolean) obj);
    }
}
