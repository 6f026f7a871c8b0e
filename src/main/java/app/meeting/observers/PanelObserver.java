/*
 * Forwards observed values to NotesTabMediator: screen-share VideoData when kind is 0, a
 * connecting-visibility Boolean otherwise.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

import app.meeting.model2.VideoData;

public final class PanelObserver implements Observer {
    public final int kind;
    public final NotesTabMediator owner;

    public PanelObserver(NotesTabMediator notesTabMediator, int i) {
        this.kind = i;
        this.owner = notesTabMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        // PanelObserver, PanelEventObserver and ToggleObserver all target NotesTabMediator but
        // reach different callbacks for the same kind.
        switch(this.kind) {
            case 0: {
                this.owner.onScreenShareDataChanged((VideoData) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onConnectingVisibilityChanged((Boolean) obj);
    }
}
