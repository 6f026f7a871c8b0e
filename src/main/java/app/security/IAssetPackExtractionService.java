/*
 * Extraction requests decoded by AssetPackExtractionServiceStub: code 2 calls extractPack, and
 * code 3 calls registerCallback.
 */
package app.security;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAssetPackExtractionService extends IInterface {

    void registerCallback(IAssetPackExtractionCallback callback) throws RemoteException;

    void extractPack(Bundle extractInfo, IAssetPackExtractionCallback callback) throws RemoteException;

}
