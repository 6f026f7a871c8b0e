/*
 * Forwards messages to the next EventPersist only while enabled, starting enabled. onMessage turns
 * forwarding off on ordinal 16 and back on on ordinal 15, and ignores other ordinals. The flag is
 * volatile because onMessage runs without the lock that persist and close hold.
 */
package app.di.modules;

import com.heapanalytics.android.internal.EventProtos;

public class GatedPersist implements app.core.EventPersist, app.core.TransitionListener {
  private app.core.EventPersist next;
  private volatile boolean enabled;

  public GatedPersist(app.core.EventPersist next) {
    this.enabled = true;
    this.next = next;
  }

  @Override
  public synchronized void close(boolean flushEvents) {
    if (next != null) {
      next.close(flushEvents);
    }
  }

  @Override
  public synchronized void persist(EventProtos.Message message) {
    if (!enabled) {
      // Disabled messages are dropped, not buffered, so re-enabling does not replay them.
      return;
    }
    next.persist(message);
  }

  @Override
  public void onMessage(app.core.TransitionMessage msg) {
    // Message type ordinals 15 and 16 turn persisting on and off.
    switch (msg.getType().ordinal()) {
      case 16:
        enabled = false;
        return;
      case 15:
        enabled = true;
        return;
      default:
        return;
    }
  }
}
