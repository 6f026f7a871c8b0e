/*
 * Wraps another EventPersist and rewrites each message before forwarding it. The constructor
 * queues a task on a single worker thread that loads a class-name mapping resource into classMap.
 * persist queues tasks that pass the message and classMap to cache.a and hand the result to the
 * delegate. close stops accepting tasks, waits for the queued ones, and only then closes the
 * delegate.
 */
package app.di.modules;

import android.util.Log;

import com.heapanalytics.android.internal.EventProtos;
import com.heapanalytics.android.internal.c0_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DeobfuscatingPersist implements app.core.EventPersist {

  private final c0_2 cache;
  /**
   * Written by the loading task and read only by persist tasks, all on the one worker thread after
   * construction, so it needs no locking.
   */
  private Map<String, String> classMap;
  private final app.core.EventPersist delegate;
  private final ExecutorService executor;

  public DeobfuscatingPersist(app.core.EventPersist delegate) {
    cache = new c0_2();
    classMap = new HashMap<>();
    this.delegate = delegate;
    // The worker runs tasks one at a time in submission order, so the mapping load queued just
    // below finishes before any persist task starts.
    executor = Executors.newSingleThreadExecutor(new com.heapanalytics.android.internal.HeapThreadFactory());
    executor.execute(new Runnable() {
      public void run() {
        InputStream inputStream = getClass().getResourceAsStream("/com/heapanalytics/android/internal/heap_class_mappings.txt");
        // Without the resource, classMap stays empty and messages are still forwarded through
        // cache.a.
        if (inputStream == null) {
          Log.w("HeapDeobfuscatingPersist", "Class mapping file not found. Obfuscated Java classes will not be deobfuscated.");
        } else {
          try {
            try (final InputStreamReader isr = new InputStreamReader(inputStream);
                 BufferedReader bufferedReader = new BufferedReader(isr)) {
              String s;
              while ((s = bufferedReader.readLine()) != null) {
                if (s.length() > 0) {
                  // Each line reads "<left> -> <right>" followed by one trailing character;
                  // the right-hand name is mapped to the left-hand one.
                  String cutS = s.substring(0, s.length() - 1);
                  // A non-empty line without "->" gives a one-element array, so reading index 1
                  // throws ArrayIndexOutOfBoundsException and ends the load with the lines read so
                  // far.
                  String[] splitString = cutS.split("->");
                  String obfuscated = splitString[0].trim();
                  String className = splitString[1].trim();
                  classMap.put(className, obfuscated);
                }
              }
            }
          } catch (IOException e) {
            Log.e("HeapDeobfuscatingPersist", "error generating class map: ", e);
            // After this shutdown, persist drops every later message at its isShutdown check.
            executor.shutdown();
          }
        }
      }
    });

  }

  @Override
  public synchronized void close(boolean flushEvents) {
    Log.d("HeapDeobfuscatingPersist", "Flushing events to storage and closing.");
    // Shutdown and the isShutdown check in persist share this lock, so no task is submitted after
    // shutdown, which would otherwise throw RejectedExecutionException.
    synchronized(executor) {
      executor.shutdown();
    }
    try {
      // Blocks until queued persist tasks finish; if interrupted, it logs and still closes the
      // delegate.
      executor.awaitTermination(100000, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Log.d("HeapDeobfuscatingPersist", "Executor interrupted prior to termination: " + e);
    }
    delegate.close(flushEvents);
    Log.d("HeapDeobfuscatingPersist", "Finished closing.");
  }

  @Override
  public void persist(final EventProtos.Message message) {
    Runnable task =  new Runnable() {
      public void run() {
        EventProtos.Message deobfuscatedMessage = cache.a(message, classMap);
        delegate.persist(deobfuscatedMessage);
      }
    };
    synchronized(executor) {
      // Messages arriving after close are dropped without any error.
      if (!executor.isShutdown()) {
        executor.execute(task);
      }
    }
  }

}
