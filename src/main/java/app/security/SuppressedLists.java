/*
 * Each get first purges entries whose throwables were collected, then looks up the list. When none
 * exists it inserts one with putIfAbsent, so concurrent first calls for the same throwable share a
 * single list.
 */
package app.security;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Side table of the throwables each throwable suppressed, keyed weakly by identity: an entry is
 * dropped once its throwable has been collected.
 */
final class SuppressedLists {
  private final ConcurrentHashMap<ThrowableReference, List<Throwable>> lists = new ConcurrentHashMap<>();
  private final ReferenceQueue<Throwable> collected = new ReferenceQueue<>();

  /** The list of throwables suppressed by this one, created empty on first use. */
  List<Throwable> get(Throwable throwable) {
    purge();
    // The probe key is built without the queue; only the key stored by putIfAbsent is given it,
    // and that stored key is the one purge later polls and removes.
    List<Throwable> list = lists.get(new ThrowableReference(throwable, null));
    if (list != null) {
      return list;
    }
    // Vector synchronizes its methods, so several threads can append to the shared list.
    List<Throwable> created = new Vector<>(2);
    List<Throwable> existing = lists.putIfAbsent(new ThrowableReference(throwable, collected), created);
    return existing != null ? existing : created;
  }

  private void purge() {
    Reference<? extends Throwable> reference;
    while ((reference = collected.poll()) != null) {
      lists.remove(reference);
    }
  }
}
