/*
 * Supplies the binder-to-interface conversion for the asset-module service. Concrete subclasses
 * supply the service methods.
 */
package app.security;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AssetModuleServiceStub extends RemoteStub implements IAssetModuleService {

    protected AssetModuleServiceStub() {
        super(null);
    }

    /**
     * A null binder yields null. A binder in this process returns its local IAssetModuleService,
     * and any other binder is wrapped in an AssetModuleServiceProxy that forwards calls over IPC.
     */
    public static IAssetModuleService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface iInterface = binder.queryLocalInterface("com.google.android.play.core.assetpacks.protocol.IAssetModuleService");
            if (iInterface instanceof IAssetModuleService) {
                IAssetModuleService service = (IAssetModuleService) iInterface;
                return service;
            } else {
                AssetModuleServiceProxy proxy = new AssetModuleServiceProxy(binder);
                return proxy;
            }
        }
    }

}
