/*
 * Dispatches LowLightVideoMediator updates by kind: an incoming-video Collection (0), outgoing
 * VideoData (1), or the video-disabled Boolean for any other kind.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

import app.meeting.model2.VideoData;

import java.util.Collection;

public final class TalkerObserver implements Observer {
    public final int kind;
    public final LowLightVideoMediator owner;

    public TalkerObserver(LowLightVideoMediator lowLightVideoMediator, int i) {
        this.kind = i;
        this.owner = lowLightVideoMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        // Kinds 0 and 1 differ in shape, a collection for incoming video and a single VideoData
        // for outgoing video, so their sources cannot be swapped.
        switch(this.kind) {
            case 0: {
                this.owner.onVideoInChanged((Collection) obj);
                return;
            }
            case 1: {
                this.owner.onVideoOutChanged((VideoData) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onVideoDisabledChanged((Boolean) obj);
    }
}
