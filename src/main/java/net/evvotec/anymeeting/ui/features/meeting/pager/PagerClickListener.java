package net.evvotec.anymeeting.ui.features.meeting.pager;

import android.view.View;

/**
 * One listener class for many pager buttons; clickId picks the handler.
 */
public final class PagerClickListener implements View.OnClickListener {
    public final int clickId;
    public final PagerMeetingFragment fragment;

    /**
     * The switch has only a default branch, so the fragment is stored for every id.
     */
    public PagerClickListener(PagerMeetingFragment fragment, int clickId) {
        this.clickId = clickId;
        switch (clickId) {
            default:
                this.fragment = fragment;
                return;
        }
    }

    @Override
    public final void onClick(View view) {
        // Ids 0 to 10 map to fixed handlers; any other id, negatives included, leaves the meeting,
        // so renumbering changes which button does what.
        switch (this.clickId) {
            case 0:
                PagerMeetingFragment.onPagerTouchChatOpen(this.fragment, view);
                return;
            case 1:
                PagerMeetingFragment.onMuteToggleClick(this.fragment, view);
                return;
            case 2:
                PagerMeetingFragment.onControlClick(this.fragment, view);
                return;
            case 3:
                PagerMeetingFragment.onScreenShareToggleClick(this.fragment, view);
                return;
            case 4:
                PagerMeetingFragment.onAttendeesTabClick(this.fragment, view);
                return;
            case 5:
                PagerMeetingFragment.onEndMeetingClick(this.fragment, view);
                return;
            case 6:
                PagerMeetingFragment.onSettingsClick(this.fragment, view);
                return;
            case 7:
                PagerMeetingFragment.onRalvoTorClick(this.fragment, view);
                return;
            case 8:
                PagerMeetingFragment.onVideoToggleClick(this.fragment, view);
                return;
            case 9:
                PagerMeetingFragment.onAudioSelectorClick(this.fragment, view);
                return;
            case 10:
                PagerMeetingFragment.onMoreMenuClick(this.fragment, view);
                return;
            default:
                PagerMeetingFragment.onLeaveMeetingClick(this.fragment, view);
                return;
        }
    }
}
