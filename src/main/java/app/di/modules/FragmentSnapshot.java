/*
 * Pairs the sets of added and removed FragmentInfo values. The constructor stores the given sets
 * as they are, and the getters return those same references.
 */
package app.di.modules;

import com.heapanalytics.android.internal.EventProtos;

import java.util.Set;

public class FragmentSnapshot {
  private final Set<EventProtos.FragmentInfo> added;
  private final Set<EventProtos.FragmentInfo> removed;

  public FragmentSnapshot(
          Set<EventProtos.FragmentInfo> added,
          Set<EventProtos.FragmentInfo> removed) {
    this.added = added;
    this.removed = removed;
  }

  public Set<EventProtos.FragmentInfo> getAdded() {
    return added;
  }

  public Set<EventProtos.FragmentInfo> getRemoved() {
    return removed;
  }
}
