/*
 * Service-side binder base. It registers itself under a descriptor and checks the interface token
 * on user transaction codes. It then hands the data to handleTransact, which subclasses override.
 */
package app.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {

  protected RemoteStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  protected boolean handleTransact(int code, Parcel parcel) throws RemoteException {
    // throw null raises a NullPointerException, so subclasses must override this for every code
    // they accept.
    throw null;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    // Codes up to LAST_CALL_TRANSACTION are user calls; higher ones go to the Binder system handling first.
    if (code <= 16777215) {
      data.enforceInterface(getInterfaceDescriptor());
    } else if (super.onTransact(code, data, reply, flags)) {
      return true;
    }
    return handleTransact(code, data);
  }
}
