/*
 * Task enqueued on an AssetPackServiceConnection for one of two jobs, selected by which
 * constructor set kind. The task form runs a caller's TaskRunnable through runTask, and the
 * completer receives any exception that execute throws. The connected form builds the typed
 * service from the new binder, runs the connection hooks, then runs the pending tasks.
 */
package app.security;

import android.os.IBinder;
import android.os.IInterface;

import java.util.Iterator;

import com.google.android.gms.tasks.TaskCompletionSource;

final class ServiceConnectedTask extends TaskRunnable {

    /** 0 runs a task for the connection, 1 handles a newly connected service. */
    public final int kind;

    final Object owner;

    final Object payload;

    public ServiceConnectedTask(ServiceConnectionImpl connectionImpl, IBinder binder) {
        super();
        this.kind = 1;
        this.owner = connectionImpl;
        this.payload = binder;
    }

    public ServiceConnectedTask(AssetPackServiceConnection connection, TaskCompletionSource<?> completer, TaskRunnable task) {
        super(completer);
        this.kind = 0;
        this.owner = connection;
        this.payload = task;
    }

    @Override
    public final void execute() {
        switch (kind) {
            case 0:
                AssetPackServiceConnection.runTask((AssetPackServiceConnection) owner, (TaskRunnable) payload);
                return;
            default: {
                AssetPackServiceConnection connection = ((ServiceConnectionImpl) owner).connection;
                // service is assigned before the hooks and the pending tasks run, so each of them
                // sees the new interface. Pending tasks run in list order, and the list is cleared
                // only after all of them have run.
                connection.service = (IInterface) connection.interfaceFactory.create((IBinder) payload);
                AssetPackServiceConnection.afterServiceConnected(connection);
                AssetPackServiceConnection.onConnectionStateChanged(connection);
                Iterator iterator = connection.pendingTasks.iterator();
                while (iterator.hasNext()) ((Runnable) iterator.next()).run();
                connection.pendingTasks.clear();
                return;
            }
        }
    }

}
