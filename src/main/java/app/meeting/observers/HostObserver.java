/*
 * Relays LiveData changes to ChatTabMediator, choosing by kind: end-to-end flag (0), security
 * settings (1), unread flag otherwise.
 */
package app.meeting.observers;

import androidx.lifecycle.Observer;

import app.meeting.model.MeetingSecuritySettings;

public final class HostObserver implements Observer {
    public final int kind;
    public final ChatTabMediator owner;

    public HostObserver(ChatTabMediator chatTabMediator, int i) {
        this.kind = i;
        this.owner = chatTabMediator;
    }


    @Override
    public final void onChanged(Object obj) {
        // Any kind other than 0 or 1 leaves the switch and reaches onUnreadChanged, so that call
        // is the default.
        switch(this.kind) {
            case 0: {
                this.owner.onEndToEndChanged((Boolean) obj);
                return;
            }
            case 1: {
                this.owner.onSecuritySettingsChanged((MeetingSecuritySettings) obj);
                return;
            }
            default: {
            }
        }
        this.owner.onUnreadChanged((Boolean) obj);
    }
}
