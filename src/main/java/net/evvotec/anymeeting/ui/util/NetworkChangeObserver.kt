package net.evvotec.anymeeting.ui.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * Tells its listener, on the main thread, when the default network becomes available or is lost,
 * while it is resumed.
 */
class NetworkChangeObserver(private val context: Context, private val listener: Listener) : LifecycleObserver {

    interface Listener {
        fun onNetworkChanged()
    }

    // Looked up on first use: an activity creates this before its context is attached.
    private val connectivityManager by lazy { context.getSystemService(ConnectivityManager::class.java) }
    private val handler = Handler(Looper.getMainLooper())
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post { listener.onNetworkChanged() }
        }

        override fun onLost(network: Network) {
            handler.post { listener.onNetworkChanged() }
        }
    }

    /** Follows [lifecycle]: listens while it is resumed. */
    fun register(lifecycle: Lifecycle) = lifecycle.addObserver(this)

    fun unregister(lifecycle: Lifecycle) {
        lifecycle.removeObserver(this)
        onPause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        if (!registered) {
            connectivityManager?.registerDefaultNetworkCallback(callback)
            registered = true
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        if (registered) {
            connectivityManager?.unregisterNetworkCallback(callback)
            registered = false
        }
    }
}
