/*
 * Sends a LiveData value to HostControlsMediator, as security settings for kind 0 or as a Boolean
 * emoji flag for any other kind.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

import app.meeting.model.MeetingSecuritySettings;

public final class FlagCollectionObserver implements Observer {
    public final int kind;
    public final HostControlsMediator owner;

    public FlagCollectionObserver(HostControlsMediator hostControlsMediator, int i) {
        this.kind = i;
        this.owner = hostControlsMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        // The cast matches the callback's parameter, so each instance must observe data of the
        // type its kind expects.
        switch(this.kind) {
            case 0: {
                this.owner.onSecurityUpdatedForEmoji((MeetingSecuritySettings) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onEmojiFeatureUpdated((Boolean) obj);
    }
}
