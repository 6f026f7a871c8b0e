/*
 * Weak reference to a Throwable that compares by the referent's identity. equals requires the same
 * class, the same identity hash and the same referent. hashCode returns the hash captured at
 * construction, so it stays fixed after the referent is collected.
 */
package app.security;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class ThrowableReference extends WeakReference<Throwable> {
  /** The hash code when we don't hold a reference to the throwable. */
  private final int identityHash;

  public ThrowableReference(Throwable throwable, ReferenceQueue<Throwable> referenceQueue) {
    super(throwable, referenceQueue);
    identityHash = System.identityHashCode(throwable);
  }

  public final boolean equals(Object object) {
    if ((object != null) && ((object.getClass() == ThrowableReference.class))) {
      if (this == object) {
        return true;
      }
      ThrowableReference reference = (ThrowableReference) object;

      return identityHash == reference.identityHash && get() == reference.get();
    }
    return false;
  }

  public final int hashCode() {
    return identityHash;
  }
}
