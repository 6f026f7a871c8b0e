/*
 * Android ServiceConnection for an AssetPackServiceConnection. Both callbacks log the component
 * name and pass the real work to connection.enqueue: connection as a ServiceConnectedTask holding
 * the binder, and disconnection as a ServiceDisconnectedTask.
 */
package app.security;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionImpl implements ServiceConnection {

    final AssetPackServiceConnection connection;

    ServiceConnectionImpl(AssetPackServiceConnection assetPackServiceConnection) {
        this.connection = assetPackServiceConnection;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.connection.logger.logInfo("ServiceConnectionImpl.onServiceConnected(%s)", new Object[]{name});
        this.connection.enqueue(new ServiceConnectedTask(this, binder));
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.connection.logger.logInfo("ServiceConnectionImpl.onServiceDisconnected(%s)", new Object[]{name});
        this.connection.enqueue(new ServiceDisconnectedTask(this));
    }
}
