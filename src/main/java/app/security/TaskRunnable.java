package app.security;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Runnable whose failures are routed to an optional task instead of propagating.
 */
public abstract class TaskRunnable implements Runnable {
  /** Optional, leave null if you don't care about exceptions */
  private final TaskCompletionSource<?> completer;

  final public void run() {
    try {
      execute();
    } catch (Exception e) {
      if (completer != null) {
        completer.setException(e);
      }
    }
  }

  TaskRunnable() {
    completer = null;
  }

  public TaskRunnable(TaskCompletionSource<?> completer) {
    this.completer = completer;
  }

  /**
   * Just like {@link Runnable#run}, except it's allowed to throw exceptions, which will be set on
   * the task.
   */
  protected abstract void execute();

  /** Sets the exception on the task only if the task was provided in the constructor. */
  public final void setException(Exception e) {
    if (completer != null) {
      completer.setException(e);
    }
  }

  final TaskCompletionSource<?> getCompleter() {
    return completer;
  }
}
