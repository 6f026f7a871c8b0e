/*
 * Forwards every touch on the view to the fragment's overlay handler, then returns false so the
 * event is not consumed and the view's own touch handling still runs.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager;

import android.view.MotionEvent;
import android.view.View;

public final class PagerTouchListener implements View.OnTouchListener {
    public final PagerMeetingFragment fragment;

    public PagerTouchListener(PagerMeetingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        this.fragment.onTouchOverlayTouch(view, motionEvent);
        return false;
    }
}
