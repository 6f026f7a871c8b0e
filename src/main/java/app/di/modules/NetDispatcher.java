/*
 * Polls eventStore.f() on the given Handler every intervalMillis while running. A batch with
 * events is wrapped in a BatchRequest and sent through sender.a. A 2xx response hands the same
 * holder to eventStore.d; other responses and exceptions are only logged. start must run first to
 * schedule the first poll, and shutdown clears the flag, drops the pending poll and quits the
 * handler's looper.
 */
package app.di.modules;

import android.os.Handler;
import android.util.Log;

import com.heapanalytics.__shaded__.com.google.protobuf.Empty;
import com.google.protobuf.MessageLite;
import com.heapanalytics.android.internal.l0_2;
import com.heapanalytics.android.internal.r_2;

import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetDispatcher implements app.core.Dispatcher {
  /**
   * 15 seconds, that is 15000 ms between polls.
   */
  private static final long defaultIntervalMillis = TimeUnit.SECONDS.toMillis(15);
  private final Handler handler;
  private final r_2 eventStore;
  private final l0_2 sender;
  private final AtomicBoolean running = new AtomicBoolean(false);

  public NetDispatcher(Handler handler, r_2 eventStore, l0_2 sender) {
    this.handler = handler;
    this.eventStore = eventStore;
    this.sender = sender;
  }

  private final Runnable pollTask = new Runnable() {
    @Override
    public void run() {
      BatchHolder batch = null;
      try {
        // A read exception skips the rest of this poll; it reschedules only while running.
        batch = eventStore.f();
      } catch (com.heapanalytics.android.internal.HeapException e) {
        Log.e("HeapHandlerNetDispatch", "Error reading events: " + e);
        // A read error skips this poll and reschedules while running.
        if (running.get()) {
          handler.postDelayed(this, intervalMillis);
        }
        return;
      }
      // With zero events no request is sent, and the poll only reschedules itself.
      if (batch.getBatch().getEventsCount() > 0) {
        final BatchHolder finalBatch = batch;
        app.core.BatchRequest req = new app.core.BatchRequest<>(batch.getBatch(),
                new app.core.BatchRequest.BatchResponseListener() {
                  @Override
                  public void onResponse(int responseCode, URL url, MessageLite responseBody, Exception exception) {
                    final Empty resp = (Empty) responseBody;
                    if (responseCode >= 200 && responseCode < 300) {
                      Log.d("HeapHandlerNetDispatch",
                              "Successfully sent a batch. Received " +
                                      Integer.toString(responseCode) +
                                      " response from " + url);
                      // Only the success branch calls eventStore.d, and it passes the exact holder
                      // that was sent.
                      eventStore.d(finalBatch);
                    } else if (exception == null) {
                      Log.w("Heap",
                              "Received " +
                                      Integer.toString(responseCode) +
                                      " response from " + url);
                    } else {
                      Log.w("Heap",
                              "Batch request failed due to following exception: ", exception);
                    }
                  }
                });
        sender.a(req);
      }
      // The flag is checked after the work, so a poll already running when shutdown clears it does
      // not post itself again.
      if (running.get()) {
        handler.postDelayed(this, intervalMillis);
      }
    }
  };

  /**
   * Declared after pollTask, but the task reads it only when it runs, after construction has set
   * it.
   */
  private volatile long intervalMillis = defaultIntervalMillis;

  public void start() {
    running.set(true);
    handler.postDelayed(pollTask, intervalMillis);
  }

  @Override
  public void shutdown() {
    running.set(false);
    handler.removeCallbacks(pollTask);
    // quitSafely stops the looper once already-due messages are handled; a later start posts to a
    // quit looper, so no polls run.
    handler.getLooper().quitSafely();
  }
}
