/*
 * Ties binding to the conference service to an activity's lifecycle. It binds on start and unbinds
 * on stop, and publishes the current binder, or null, through a LiveData. That LiveData forwards
 * each value into MainActivityViewModel.service. initWith must be called first: it stores the
 * activity weakly, registers this object as its lifecycle observer and attaches the forwarding
 * observer. onDestroy detaches that observer.
 */
package net.evvotec.anymeeting.ui.service.conference

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import conference.ConferenceServiceBinder
import app.logging.LogManager
import app.main.update.MainActivityViewModel
import java.lang.ref.WeakReference

class ServiceConnectionObserver : LifecycleObserver {
    private val logger = LogManager.getLogger("ServiceConnectionObserver", "Service conference")
    /**
     * Holds the activity weakly so this observer does not keep it alive. Until initWith runs,
     * get() returns null, so onStart and onStop do not bind or unbind.
     */
    private var contextRef: WeakReference<FragmentActivity> = WeakReference(null)

    private var serviceObserver: Observer<ConferenceServiceBinder?>? = null
    private val binder = MutableLiveData<ConferenceServiceBinder?>()

    fun initWith(context: FragmentActivity, mainActivityViewModel: MainActivityViewModel) {
        logger.log("initWith $context $mainActivityViewModel")
        contextRef = WeakReference(context)
        context.lifecycle.addObserver(this)
        // Every value is forwarded, including null, so the view model clears its service reference
        // on stop or disconnect.
        val observer = Observer<ConferenceServiceBinder?> { mainActivityViewModel.service.value = it }
        binder.observeForever(observer)
        serviceObserver = observer
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        logger.log("onStart")
        contextRef.get()?.let {
            it.bindService(
                Intent(it, ConferenceConnectionService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        logger.log("onStop")
        // Null is published before unbinding because a normal unbind does not call
        // onServiceDisconnected.
        binder.value = null
        contextRef.get()?.let { it.unbindService(serviceConnection) }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        logger.log("onDestroy")
        if (serviceObserver != null) {
            binder.removeObserver(serviceObserver!!)
        }
        contextRef.clear()
    }

    private inner class BinderConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // as? gives null when the binder does not implement ConferenceServiceBinder, so
            // consumers see no service rather than a crash.
            binder.value = service as? ConferenceServiceBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder.value = null
        }
    }

    /**
     * One instance is used for both bindService and unbindService, as Android requires the same
     * connection object to unbind.
     */
    private val serviceConnection = BinderConnection()
}
