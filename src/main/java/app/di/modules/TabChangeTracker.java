/*
 * Wraps a TabHost tab-change listener. The wrapped delegate, if any, runs first. The tab host and
 * tab id then go to tracker's m method after a cast to j0_2. Only this second step is guarded: it
 * is skipped while ErrorReporter is disabled, and its failures, including a failed cast, are
 * reported.
 */
package app.di.modules;

import android.widget.TabHost;

import com.heapanalytics.android.internal.j0_2;
import com.heapanalytics.android.internal.m_2;

import app.core.ErrorReporter;

public class TabChangeTracker implements TabHost.OnTabChangeListener {
  private final SessionState session;
  private final TabHost.OnTabChangeListener delegate;
  private final m_2 tracker;
  private final TabHost tabHost;

  public TabChangeTracker(
          TabHost tabHost,
          TabHost.OnTabChangeListener delegate,
          m_2 tracker,
          SessionState session) {
    this.tabHost = tabHost;
    this.delegate = delegate;
    this.tracker = tracker;
    this.session = session;
  }

  private void notifyTabChanged(String tabId) {
    if (ErrorReporter.isDisabled()) {
      return;
    }
    ((j0_2) tracker).m(this.tabHost, tabId);
  }

  @Override
  public void onTabChanged(final String tabId) {
    // This runs outside the try, so an exception from the delegate reaches the caller and the
    // tracking step is skipped.
    if (delegate != null) {
      delegate.onTabChanged(tabId);
    }
    try {
      notifyTabChanged(tabId);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable th) {
      ErrorReporter.report(th);
    }
  }
}
