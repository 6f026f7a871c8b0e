/*
 * Sends extraction events to a remote callback by writing Bundles into a parcel and transacting
 * with one code per event: 2 for progress, 3 for completion and 4 for errors. obtainParcel and
 * transactAndRecycle come from RemoteProxy, which is constructed with the callback descriptor.
 */
package app.security;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AssetPackExtractionCallbackProxy extends RemoteProxy implements IAssetPackExtractionCallback {
    AssetPackExtractionCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.play.core.assetpacks.protocol.IAssetPackExtractionServiceCallback");
    }

    @Override
    public final void onExtractionProgress(Bundle extractInfo, Bundle progressInfo) throws RemoteException {
        Parcel parcel = obtainParcel();
        int flag = ParcelUtils.VERSION;
        // The int 1 before each Bundle marks a present parcelable in the AIDL parcel layout.
        // Because writeToParcel is called on the Bundle directly, a null Bundle throws
        // NullPointerException here.
        parcel.writeInt(1);
        extractInfo.writeToParcel(parcel, 0);
        parcel.writeInt(1);
        progressInfo.writeToParcel(parcel, 0);
        transactAndRecycle(2, parcel);
    }

    @Override
    public final void onExtractionError(Bundle extractInfo) throws RemoteException {
        Parcel parcel = obtainParcel();
        int flag = ParcelUtils.VERSION;
        parcel.writeInt(1);
        extractInfo.writeToParcel(parcel, 0);
        transactAndRecycle(4, parcel);
    }

    @Override
    public final void onExtractionComplete(Bundle extractInfo) throws RemoteException {
        Parcel parcel = obtainParcel();
        int flag = ParcelUtils.VERSION;
        parcel.writeInt(1);
        extractInfo.writeToParcel(parcel, 0);
        transactAndRecycle(3, parcel);
    }

}
