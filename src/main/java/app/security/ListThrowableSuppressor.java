/*
 * Records suppressed exceptions in a SuppressedLists table keyed by the primary throwable, rather
 * than on the throwable itself.
 */
package app.security;

import java.util.Objects;

final class ListThrowableSuppressor extends ThrowableSuppressor {
  private final SuppressedLists suppressedLists = new SuppressedLists();

  @Override
  public final void addSuppressed(Throwable throwable, Throwable suppressedException) {
    // Self suppression is checked first. A null suppressed exception then fails with
    // NullPointerException carrying the given message.
    if (suppressedException == throwable) {
      throw new IllegalArgumentException("Self suppression is not allowed.", suppressedException);
    }
    Objects.requireNonNull(suppressedException, "The suppressed exception cannot be null.");
    suppressedLists.get(throwable).add(suppressedException);
  }
}
