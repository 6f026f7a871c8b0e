/*
 * Attaches to a ViewPager to keep its registered ViewPagerState current. Scroll-state codes go to
 * onScrollStateChanged, and each page selection calls onScrollEnd. Both callbacks do nothing while
 * ErrorReporter is disabled. They send other failures to ErrorReporter rather than back to the
 * pager, but let ThreadDeath through.
 */
package app.di.modules;

import androidx.viewpager.widget.ViewPager;

import app.core.ErrorReporter;

public class ViewPagerTracker implements ViewPager.OnPageChangeListener {
  private final SessionState listener;
  private final ViewPager pager;

  public ViewPagerTracker(ViewPager pager, SessionState listener) {
    this.pager = pager;
    this.listener = listener;
    // If a state is already registered for this pager, that state is kept and the new one is
    // discarded.
    ViewPagerState.register(pager, new ViewPagerState());
  }

  @Override
  public void onPageScrollStateChanged(int i) {
    try {
      if (ErrorReporter.isDisabled()) {
        return;
      }
      // An unknown scroll code throws IllegalArgumentException in ViewPagerState, which is caught
      // and reported below.
      ViewPagerState.find(pager).onScrollStateChanged(i);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable th) {
      ErrorReporter.report(th);
    }
  }

  @Override
  public void onPageSelected(int i) {
    try {
      if (ErrorReporter.isDisabled()) {
        return;
      }
      // Ends a settle only if state 2 was recorded; otherwise it has no effect.
      ViewPagerState.find(pager).onScrollEnd();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable th) {
      ErrorReporter.report(th);
    }
  }

  @Override
  public void onPageScrolled(int i, float offset, int positionOffsetPixels) {
      /* no-op */
  }
}
