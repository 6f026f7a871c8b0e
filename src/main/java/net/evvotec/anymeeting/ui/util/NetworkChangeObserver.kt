package net.evvotec.anymeeting.ui.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.logging.LogManager

/**
 * Tells its listener when a network becomes available. It listens only between [onResume] and
 * [onPause]; [register] ties those to a lifecycle, [unregister] stops listening for good.
 */
class NetworkChangeObserver private constructor(
    context: Context,
    private val onChange: () -> Unit
) : LifecycleObserver {

    interface NetworkChangeListener {
        fun onNetworkChangeDetected()
    }

    interface Listener {
        fun onNetworkChanged()
    }

    constructor(context: Context, listener: NetworkChangeListener) : this(context, listener::onNetworkChangeDetected)

    constructor(context: Context, listener: Listener) : this(context, listener::onNetworkChanged)

    private val logger = LogManager.createLogger("NetworkChangeObserver", "UI")
    private val appContext = context.applicationContext ?: context
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun register(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
    }

    fun unregister(lifecycle: Lifecycle) {
        lifecycle.removeObserver(this)
        onPause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        if (callback != null) return
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                logger.log("Network available: $network")
                onChange()
            }
        }
        callback = networkCallback
        manager.registerDefaultNetworkCallback(networkCallback)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        val networkCallback = callback ?: return
        callback = null
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        manager.unregisterNetworkCallback(networkCallback)
    }
}
