/*
 * Turns a connected binder into the typed service interface.
 */
package app.security;

import android.os.IBinder;

public interface InterfaceFactory<T> {
  T create(IBinder binder);
}
