/*
 * Events sent back during pack extraction. AssetPackExtractionCallbackProxy sends progress as code
 * 2, completion as 3 and errors as 4.
 */
package app.security;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAssetPackExtractionCallback extends IInterface {

    void onExtractionProgress(Bundle extractInfo, Bundle progressInfo) throws RemoteException;

    void onExtractionError(Bundle errorInfo) throws RemoteException;

    void onExtractionComplete(Bundle result) throws RemoteException;
}
