/*
 * Passes an observed Boolean to VideoLayoutModeMediator, to the active-talker callback for kind 0
 * and to the video-disabled callback for every other kind.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

public final class GroupFlagObserver implements Observer {
    public final int kind;
    public final VideoLayoutModeMediator owner;

    public GroupFlagObserver(VideoLayoutModeMediator videoLayoutModeMediator, int i) {
        this.kind = i;
        this.owner = videoLayoutModeMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        // Kind is final, so each instance always calls the same callback.
        switch(this.kind) {
            case 0: {
                this.owner.onActiveTalkerChanged((Boolean) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onVideoDisabledChanged((Boolean) obj);
    }
}
