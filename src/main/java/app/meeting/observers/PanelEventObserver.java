/*
 * Hands observed values to NotesTabMediator, as MeetingSecuritySettings for kind 0 or as a
 * fullscreen Boolean for any other kind.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

import app.meeting.model.MeetingSecuritySettings;

public final class PanelEventObserver implements Observer {
    public final int kind;
    public final NotesTabMediator owner;

    public PanelEventObserver(NotesTabMediator notesTabMediator, int i) {
        this.kind = i;
        this.owner = notesTabMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        // Each arm either returns or ends the method, so exactly one callback runs per change.
        switch(this.kind) {
            case 0: {
                this.owner.onSecuritySettingsChanged((MeetingSecuritySettings) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onFullscreenChanged((Boolean) obj);
    }
}
