package app.di.modules;

import com.heapanalytics.android.internal.EventProtos;

import java.util.Random;

// Holds either a Random id source (no-arg constructor) or a message batch.
public class BatchHolder {
  private Object msg;
  private long maxId;

  public BatchHolder() {
    msg = new Random();
    maxId = 9007199254740991L;
  }

  public BatchHolder(EventProtos.MessageBatch msg, long maxId) {
    this.msg = msg;
    this.maxId = maxId;
  }

  /**
   * Only valid on an instance built with the no-arg constructor; otherwise msg is a batch and the
   * cast throws ClassCastException.
   */
  public long nextId() {
    long r = ((Random) msg).nextLong();
    r &= 0x001FFFFFFFFFFFFFL; // Truncate to 53 bits.
    return r;
  }

  /**
   * Only valid on the two-arg constructor; the no-arg one stores a Random here.
   */
  public EventProtos.MessageBatch getBatch() {
    return (EventProtos.MessageBatch) msg;
  }

  public long getLimit() {
    return maxId;
  }
}
