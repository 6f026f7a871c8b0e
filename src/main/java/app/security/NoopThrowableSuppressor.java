/*
 * Suppressor that discards the suppressed exception and records nothing.
 */
package app.security;

final class NoopThrowableSuppressor extends ThrowableSuppressor {
  @Override
  public final void addSuppressed(Throwable throwable, Throwable suppressedException) {}
}
