/*
 * Task enqueued on an AssetPackServiceConnection. Kind 0 performs an explicit unbind, and kind 1
 * reacts to the system reporting a lost service.
 */
package app.security;

/** Either unbinds from the service or cleans up after the service disconnected. */
final class ServiceDisconnectedTask extends TaskRunnable {

    /** 0 unbinds from the service, 1 handles a disconnected service. */
    public final int kind;

    final Object owner;

    public ServiceDisconnectedTask(ServiceConnectionImpl connectionImpl) {
        super();
        this.kind = 1;
        this.owner = connectionImpl;
    }

    public ServiceDisconnectedTask(AssetPackServiceConnection connection) {
        super();
        this.kind = 0;
        this.owner = connection;
    }

    @Override
    public final void execute() {
        switch (kind) {
            case 0: {
                AssetPackServiceConnection connection = (AssetPackServiceConnection) owner;
                // Unbinding happens only while a service is set, so any repeated unbind task after
                // the first does nothing. Here onConnectionStateChanged runs before service is
                // cleared, and afterServiceUnbound runs once it is null.
                if (connection.service != null) {
                    connection.logger.logInfo("Unbind from service.");
                    connection.context.unbindService(connection.serviceConnection);
                    AssetPackServiceConnection.onConnectionStateChanged(connection);
                    connection.service = null;
                    AssetPackServiceConnection.afterServiceUnbound(connection);
                }
                return;
            }
            default: {
                AssetPackServiceConnection connection = ((ServiceConnectionImpl) owner).connection;
                // beforeServiceDisconnected still sees the old service. The state-change hook runs
                // only after the service is cleared, the reverse of the unbind order.
                AssetPackServiceConnection.beforeServiceDisconnected(connection);
                connection.service = null;
                AssetPackServiceConnection.onConnectionStateChanged(connection);
                return;
            }
        }
    }

}
