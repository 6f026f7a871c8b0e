/*
 * Client-side binder helper. obtainParcel starts a Parcel headed with the interface descriptor,
 * and subclasses write their arguments into it. transactAndRecycle then sends the Parcel one-way
 * and recycles it.
 */
package app.security;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {

  private final IBinder binder;
  private final String descriptor;

  protected RemoteProxy(IBinder binder, String descriptor) {
    this.binder = binder;
    this.descriptor = descriptor;
  }

  protected final Parcel obtainParcel() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(descriptor);
    return parcel;
  }

  protected final void transactAndRecycle(int code, Parcel parcel) throws RemoteException {
    try {
      // FLAG_ONEWAY returns without waiting for the callee, so no reply Parcel is passed; the
      // finally block recycles even if transact throws.
      binder.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
    } finally {
      parcel.recycle();
    }
  }

  @Override
  public final IBinder asBinder() {
    return binder;
  }
}
