/*
 * Callbacks invoked by the asset-module service. AssetModuleCallbackStub decodes each transaction
 * code into one of these methods, and for several codes it passes on only part of what it reads.
 */
package app.security;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IAssetModuleCallback extends IInterface {

    void onStateChanged(int state, Bundle extraData) throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    void onProgress(int progress) throws RemoteException;

    void onPackList(List<Bundle> packs) throws RemoteException;

    void onPackInfo(Bundle packInfo) throws RemoteException;

    void onPackStates(Bundle packStates) throws RemoteException;

    void onSessionRemoved(Bundle sessionInfo) throws RemoteException;

    void onSessionState(Bundle sessionState) throws RemoteException;

    void onChunkDownload(Bundle chunkInfo, Bundle extraData) throws RemoteException;

    void onDownloadInfo(Bundle downloadInfo, Bundle extraData) throws RemoteException;

    void onStorageInfo(Bundle storageInfo, Bundle extraData) throws RemoteException;

    /**
     * onComplete and onCancelled take no arguments, even though their transactions carry Bundles.
     */
    void onComplete() throws RemoteException;

    void onCancelled() throws RemoteException;

}
