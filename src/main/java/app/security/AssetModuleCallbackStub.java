/*
 * Receives asset-module callback transactions and turns each one into a call on an abstract
 * IAssetModuleCallback method that a subclass implements. The super constructor is given the
 * callback descriptor. Each transaction code and parcel reaches handleTransact, and each case
 * reads its arguments in the sender's order (an int or a Bundle, then any further Bundles) before
 * invoking exactly one handler.
 */
package app.security;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

public abstract class AssetModuleCallbackStub extends RemoteStub implements IAssetModuleCallback {
    public AssetModuleCallbackStub() {
        super("com.google.android.play.core.assetpacks.protocol.IAssetModuleServiceCallback");
    }

    @Override
    protected final boolean handleTransact(int code, Parcel data) throws RemoteException {
        // Codes 2 to 15, except 9, are dispatched and return true. Code 9 and any other code fall
        // to default and return false.
        switch (code) {
            case 2: {
                int stateCode = data.readInt();
                Bundle stateBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                onStateChanged(stateCode, stateBundle);
                break;
            }
            // Codes 3 and 4 forward only the int to onError and onProgress. The Bundle that
            // follows it is read but not passed on.
            case 3:
                int errorCode = data.readInt();
                Bundle errorBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                onError(errorCode);
                break;
            case 4:
                int progressCode = data.readInt();
                Bundle progressBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                onProgress(progressCode);
                break;
            case 5:
                // Code 5 carries a typed list rather than single Bundles, so it is read with
                // createTypedArrayList using the Bundle creator.
                ArrayList<Bundle> bundles = data.createTypedArrayList(Bundle.CREATOR);
                onPackList(bundles);
                break;
            // Codes 6, 8 and 10 each read two Bundles and forward only the first one to the
            // handler.
            case 6:
                Bundle infoBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                Bundle sessionBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                onPackInfo(infoBundle);
                break;
            case 7: {
                Bundle packBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                onPackStates(packBundle);
                break;
            }
            case 8:
                Bundle sessionInfoBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                Bundle extrasBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                onSessionRemoved(sessionInfoBundle);
                break;
            case 10:
                Bundle sessionStateBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                Bundle nextBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                onSessionState(sessionStateBundle);
                break;
            // Codes 11 to 13 forward both Bundles. Java evaluates arguments left to right, so the
            // first Bundle read fills the first parameter.
            case 11:
                onChunkDownload((Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR), (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR));
                break;
            case 12:
                onDownloadInfo((Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR), (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR));
                break;
            case 13:
                onStorageInfo((Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR), (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR));
                break;
            // Codes 14 and 15 read their Bundles but call handlers that take no arguments.
            case 14:
                Bundle infoBundle2 = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                Bundle dataBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                onComplete();
                break;
            case 15:
                Bundle cancelledBundle = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                onCancelled();
                break;
            default:
                return false;
        }
        return true;
    }
}
