/*
 * ViewPager listener that registers a ViewPagerState for its pager and feeds it scroll-state
 * changes and page selections. Each callback returns early while ErrorReporter is disabled. It
 * reports other throwables, including the IllegalArgumentException for an unknown scroll state,
 * and rethrows ThreadDeath.
 */
package app.di.modules;

import androidx.viewpager.widget.ViewPager;

import app.core.ErrorReporter;

public class PagerScrollTracker implements ViewPager.OnPageChangeListener {
  private final SessionState listener;
  private final ViewPager pager;

  public PagerScrollTracker(ViewPager pager, SessionState listener) {
    this.pager = pager;
    this.listener = listener;
    // register keeps an existing entry, so a second tracker on the same pager shares the first
    // tracker's state.
    ViewPagerState.register(pager, new ViewPagerState());
  }

  @Override
  public void onPageScrollStateChanged(int i) {
    try {
      if (ErrorReporter.isDisabled()) {
        return;
      }
      // The pager field keeps the weak registry key reachable, so find returns the state
      // registered above.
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
      // onScrollEnd changes state only if the settling state was seen since the last end.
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
