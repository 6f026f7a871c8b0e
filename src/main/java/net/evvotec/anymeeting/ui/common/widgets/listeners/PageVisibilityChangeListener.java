/*
 * Turns ViewPager2 scroll callbacks into per-page visible and hidden notifications, and
 * re-announces the settled page on lifecycle start and stop. currentPosition holds the settled
 * page and nextPosition holds the page peeking in during a drag. A scroll with a nonzero offset
 * updates the peeking page, and a zero offset settles the pager and clears it. Subclasses override
 * onPageVisibilityChange, which here only logs.
 */
package net.evvotec.anymeeting.ui.common.widgets.listeners;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.viewpager2.widget.ViewPager2;

import app.logging.LogManager;
import app.logging.Logger;

public abstract class PageVisibilityChangeListener extends ViewPager2.OnPageChangeCallback implements LifecycleObserver {
    private final Logger logger = LogManager.getLogger("PageVisibilityChangeListener", "UI");
    /**
     * Stays at -1 until the pager first settles, and lifecycle updates are skipped until then.
     */
    private int currentPosition = -1;
    /**
     * Is -1 when no neighbouring page is peeking.
     */
    private int nextPosition = -1;

    /**
     * For example, with current 2 and peek 3, settling at 3 hides 2 and shows 3, and does not hide
     * the peek because it is the new page.
     */
    private void onVisiblePageSelected(int position) {
        if (currentPosition < 0) {
            onPageVisibilityChange(position, true);
        } else if (currentPosition != position) {
            onPageVisibilityChange(currentPosition, false);
            onPageVisibilityChange(position, true);

            // Any peeking page other than the new one, position 0 included, is hidden as well.
            if (nextPosition != position && nextPosition >= 0) {
                onPageVisibilityChange(nextPosition, false);
            }
        } else if (nextPosition >= 0) {
            onPageVisibilityChange(nextPosition, false);
        }

        currentPosition = position;
        nextPosition = -1;
    }

    private void onVisiblePagesChange(int position) {
        if (nextPosition != position) {
            if (nextPosition >= 0) {
                onPageVisibilityChange(nextPosition, false);
            }

            onPageVisibilityChange(position, true);
            nextPosition = position;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionOffset > 0.0f) {
            // A drag away from the settled page shows the next page. Otherwise the page at
            // position is the one coming in from the left: with the pager settled at 3,
            // scrolled(2, 0.4) makes 2 the peeking page.
            if (position == currentPosition) {
                onVisiblePagesChange(position + 1);
            } else {
                onVisiblePagesChange(position);
            }
        } else {
            onVisiblePageSelected(position);
        }
    }

    public void onPageVisibilityChange(int position, boolean visible) {
        logger.d("onPageVisibilityChange: " + position + ", visibility = " + visible);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public final void onStart() {
        updateCurrentVisibility(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public final void onStop() {
        updateCurrentVisibility(false);
    }

    public final void updateCurrentVisibility(boolean visible) {
        if (currentPosition >= 0) {
            onPageVisibilityChange(currentPosition, visible);
        }
    }
}
