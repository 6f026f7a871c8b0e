/*
 * Decodes incoming extraction-service transactions and calls the abstract
 * IAssetPackExtractionService methods. Code 2 reads an extraction Bundle and a callback binder,
 * then calls extractPack. Code 3 reads the same fields but passes only the callback to
 * registerCallback. Every other code returns false. The binder-to-callback conversion is written
 * out in both branches, so a change to it must be made twice.
 */
package app.security;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AssetPackExtractionServiceStub extends RemoteStub implements IAssetPackExtractionService {
    public AssetPackExtractionServiceStub() {
        super("com.google.android.play.core.assetpacks.protocol.IAssetPackExtractionService");
    }

    @Override
    protected final boolean handleTransact(int code, Parcel data) throws RemoteException {
        if (code != 2) {
            if (code != 3) {
                return false;
            }
            // The Bundle is read even though registerCallback does not take it, so that the binder
            // behind it is read from the right position in the parcel.
            Bundle extractInfo = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
            IBinder binder = data.readStrongBinder();
            IAssetPackExtractionCallback callback;
            // A null binder gives a null callback. An in-process binder yields its local object;
            // otherwise a proxy is created that sends events back over IPC.
            if (binder == null) {
                callback = null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.google.android.play.core.assetpacks.protocol.IAssetPackExtractionServiceCallback");
                if (iInterface instanceof IAssetPackExtractionCallback) {
                    callback = (IAssetPackExtractionCallback) iInterface;
                } else {
                    AssetPackExtractionCallbackProxy proxy = new AssetPackExtractionCallbackProxy(binder);
                    callback = proxy;
                }
            }
            registerCallback(callback);
        } else {
            Bundle extractInfo = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
            IBinder binder = data.readStrongBinder();
            IAssetPackExtractionCallback callback;
            if (binder == null) {
                callback = null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.google.android.play.core.assetpacks.protocol.IAssetPackExtractionServiceCallback");
                if (iInterface instanceof IAssetPackExtractionCallback) {
                    callback = (IAssetPackExtractionCallback) iInterface;
                } else {
                    AssetPackExtractionCallbackProxy proxy = new AssetPackExtractionCallbackProxy(binder);
                    callback = proxy;
                }
            }
            extractPack(extractInfo, callback);
        }
        return true;
    }

}
