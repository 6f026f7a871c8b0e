/*
 * A single shared continuation that discards whatever result is delivered to it and reports an
 * empty coroutine context.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class NoopContinuation implements Continuation<Object> {
  public static final NoopContinuation INSTANCE = new NoopContinuation();

  private NoopContinuation() {
  }

  @Override
  public CoroutineContext getContext() {
    return EmptyCoroutineContext.INSTANCE;
  }

  @Override
  public void resumeWith(Object result) {
    // do nothing
  }
}
