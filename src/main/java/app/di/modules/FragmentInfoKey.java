/*
 * Abstract handle over a fragment object that subclasses supply through getKey, with accessors for
 * its info, attachment, visibility, activity and view. Equality and hashing are final and use only
 * getKey, so keys from different subclasses wrapping the same object collide in hash collections.
 */
package app.di.modules;

import android.app.Activity;
import android.view.View;

import com.heapanalytics.android.internal.EventProtos;

// Identifies a tracked fragment; two keys are equal when they wrap the same key object.
public abstract class FragmentInfoKey {
  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FragmentInfoKey)) {
      return false;
    }
    FragmentInfoKey other = (FragmentInfoKey) o;
    // Compares by reference: distinct but equal key objects give unequal keys, and two null keys
    // compare equal.
    return this.getKey() == other.getKey();
  }

  @Override
  public final int hashCode() {
    final Object key = getKey();
    return key != null ? key.hashCode() : 0;
  }

  protected abstract Object getKey();

  public abstract EventProtos.FragmentInfo getFragmentInfo();

  public abstract boolean isAttached();

  public abstract boolean isVisible();

  public abstract Activity getActivity();

  public abstract View getView();

}
