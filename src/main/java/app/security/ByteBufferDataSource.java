/*
 * Serves one of two roles, chosen by the constructor. Built from a ByteBuffer, it exposes bytes
 * for digesting. Built from a tag, it prefixes log lines with the process UID and PID. The logging
 * methods cast the field to String, while size and updateDigests cast it to ByteBuffer, so calling
 * a method of the other role throws ClassCastException.
 */
package app.security;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.IllegalFormatException;
import java.util.Locale;

public final class ByteBufferDataSource implements DigestableSource {
  private final Object buffer; // A string when logging, a ByteBuffer otherwise.

  public ByteBufferDataSource(ByteBuffer buffer) {
    // slice shares the bytes from the caller's current position but has its own position and
    // limit, so capacity equals the bytes that remained at construction.
    this.buffer = buffer.slice();
  }

  public ByteBufferDataSource(String tag) {
    int currentUid = android.os.Process.myUid();
    int currentPid = android.os.Process.myPid();
    StringBuilder builder = new StringBuilder(39);
    builder.append("UID: [");
    builder.append(currentUid);
    builder.append("]  PID: [");
    builder.append(currentPid);
    builder.append("] ");
    this.buffer = builder.toString().concat(tag);
  }

  public void logDebug(String message, Object... args) {
    logInternal(3, message, args);
  }

  public void logError(String message, Object... args) {
    logInternal(6, message, args);
  }

  public void logErrorWithCause(Throwable throwable, String message, Object... args) {
    if (Log.isLoggable("PlayCore", 6)) {
      String result = formatMessage((String) this.buffer, message, args);
      Log.e("PlayCore", result, throwable);
    }
  }

  public void logInfo(String message, Object... args) {
    logInternal(4, message, args);
  }

  public void logWarning(String message, Object... args) {
    logInternal(5, message, args);
  }

  private final int logInternal(int level, String message, Object[] args) {
    if (Log.isLoggable("PlayCore", level)) {
      String msg = formatMessage((String) buffer, message, args);
      return Log.i("PlayCore", msg);
    }
    return 0;
  }

  private static String formatMessage(String prefix, String message, Object... args) {
    String formatted = message;
    if (args.length > 0) {
      try {
        // For "n=%d" with {5} this gives "n=5". For "n=%d" with {"x"} the format fails, and the
        // result is "n=%d [x]".
        formatted = String.format(Locale.US, formatted, args);
      } catch (IllegalFormatException e) {
        Log.e("PlayCore", new StringBuilder(String.valueOf(formatted).length() + 23).append("Unable to format ").append(formatted).toString(), e);
        String allArgs = TextUtils.join(", ", args);
        formatted = new StringBuilder(String.valueOf(formatted).length() + 3 + String.valueOf(allArgs).length()).append(formatted).append(" [").append(allArgs).append("]").toString();
      }
    }
    return new StringBuilder(String.valueOf(prefix).length() + 3 + String.valueOf(formatted).length()).append(prefix).append(" : ").append(formatted).toString();
  }

  @Override
  public long size() {
    return ((ByteBuffer) this.buffer).capacity();
  }

  @Override
  public void updateDigests(MessageDigest[] digests, long offset, int size)
      throws IOException {
    ByteBuffer region;
    synchronized (this.buffer) {
      ((Buffer) this.buffer).limit((int) offset + size);
      ((Buffer) this.buffer).position((int) offset);
      region = ((ByteBuffer) this.buffer).slice();
    }
    for (MessageDigest digest : digests) {
      ((Buffer) region).position(0);
      digest.update(region);
    }
  }
}
