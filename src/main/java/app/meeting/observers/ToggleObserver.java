/*
 * Passes observed Booleans to NotesTabMediator: video disabled for kind 0, screen share for any
 * other kind.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

public final class ToggleObserver implements Observer {
    public final int kind;
    public final NotesTabMediator owner;

    public ToggleObserver(NotesTabMediator notesTabMediator, int i) {
        this.kind = i;
        this.owner = notesTabMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        // Both arms cast to Boolean, and a null value passes that cast, so it reaches the callback
        // as null.
        switch(this.kind) {
            case 0: {
                this.owner.onVideoDisabledChanged((Boolean) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onScreenShareChanged((Boolean) obj);
    }
}
