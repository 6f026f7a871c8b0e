/*
 * Requests an app can send to the asset-module service. Each takes the caller's package name and
 * an IAssetModuleCallback that receives the reply events. AssetModuleServiceStub.asInterface
 * yields either a local implementation or an AssetModuleServiceProxy.
 */
package app.security;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IAssetModuleService extends IInterface {

    /**
     * Only requestDownloads takes a list; the other calls pass their arguments as Bundles.
     */
    void requestDownloads(String packageName, List<Bundle> packIds, Bundle extraInfo, IAssetModuleCallback callback) throws RemoteException;

    void getSessionStates(String packageName, Bundle extraInfo, Bundle signals, IAssetModuleCallback callback) throws RemoteException;

    void requestChunkDownloads(String packageName, Bundle chunkConfig, Bundle extraInfo, IAssetModuleCallback callback) throws RemoteException;

    void cancelDownload(String packageName, Bundle extraInfo, IAssetModuleCallback callback) throws RemoteException;

    void getChunkFileDescriptor(String packageName, Bundle extraInfo, Bundle signals, IAssetModuleCallback callback) throws RemoteException;

    void removePack(String packageName, Bundle extraInfo, IAssetModuleCallback callback) throws RemoteException;

    void getPackInfo(String packageName, Bundle sessionIds, Bundle extraInfo, IAssetModuleCallback callback) throws RemoteException;

}
