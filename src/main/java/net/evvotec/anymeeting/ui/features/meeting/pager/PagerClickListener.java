/*
 * Routes clicks from many views to handler methods of PagerMeetingFragment through one listener
 * class. Each instance is built with the fragment and an integer id, and onClick switches on that
 * id to call the matching fragment method with the clicked view.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager;

import android.view.View;

public final class PagerClickListener implements View.OnClickListener {
    public final int clickId;
    public final PagerMeetingFragment fragment;

    public PagerClickListener(PagerMeetingFragment fragment, int clickId) {
        this.clickId = clickId;
        // The switch has only a default branch, so every id stores the fragment in the same way.
        switch (clickId) {
            default:
                this.fragment = fragment;
                return;
        }
    }

    @Override
    public final void onClick(View view) {
        // Ids 0 to 10 map to fixed handlers; any other id, negatives included, toggles the debug
        // overlay (id 11), so renumbering changes which button does what.
        switch (this.clickId) {
            case 0:
                // The clicked view is passed unchanged to every handler.
                this.fragment.onPagerTouchChatOpen(view);
                return;
            case 1:
                this.fragment.onMuteToggleClick(view);
                return;
            case 2:
                this.fragment.onAudioDeviceClick(view);
                return;
            case 3:
                this.fragment.onScreenShareToggleClick(view);
                return;
            case 4:
                this.fragment.onAttendeesTabClick(view);
                return;
            case 5:
                this.fragment.onEndMeetingClick(view);
                return;
            case 6:
                this.fragment.onNotesClick(view);
                return;
            case 7:
                this.fragment.onRalvoTorClick(view);
                return;
            // For example, a listener built as new PagerClickListener(fragment, 8) reaches this
            // branch and calls onVideoToggleClick.
            case 8:
                this.fragment.onVideoToggleClick(view);
                return;
            case 9:
                this.fragment.onAudioSelectorClick(view);
                return;
            case 10:
                this.fragment.onMoreMenuClick(view);
                return;
            default:
                this.fragment.onDebugToggleClick(view);
                return;
        }
    }
}
