/*
 * Logging pass-through EventPersist: persist logs each message at debug level, then forwards it,
 * and close forwards as well. With a null next, both calls forward nothing.
 */
package app.di.modules;

import android.util.Log;

import com.heapanalytics.android.internal.EventProtos;

public class PersistDelegate implements app.core.EventPersist {
  private final app.core.EventPersist next;

  public PersistDelegate(app.core.EventPersist next) {
    this.next = next;
  }

  @Override
  public void close(boolean flushEvents) {
    if (next != null) {
      next.close(flushEvents);
    }
  }

  @Override
  public void persist(EventProtos.Message message) {
    Log.d("HeapPersist", "Saw event: " + message);
    if (next != null) {
      next.persist(message);
    }
  }
}
