/*
 * Suppressor that delegates directly to Throwable.addSuppressed on the primary throwable.
 */
package app.security;

final class ReflectiveThrowableSuppressor extends ThrowableSuppressor {
  @Override
  public final void addSuppressed(Throwable throwable, Throwable suppressedException) {
    throwable.addSuppressed(suppressedException);
  }
}
