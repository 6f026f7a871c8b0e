/*
 * Reports downstream and upstream link bandwidth in kbps to a single listener: one reading from
 * the active network when observing starts, then debounced readings when capabilities change. The
 * class is its own connectivity callback. startObserving stores the listener and registers the
 * callback, and stopObserving cancels any pending report and unregisters it. Callback-driven
 * reports are delivered on the main thread.
 */
package app.network2

import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkRequest
import app.logging.LogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NetworkBandwidthObserver(private val connectivityManager: ConnectivityManager) :
  NetworkCallback() {

  private val logger = LogManager.createLogger("NetworkBandwidthObserver", "Network connection")

  private val request = NetworkRequest.Builder().addCapability(NET_CAPABILITY_INTERNET).build()
  private val scope = CoroutineScope(Dispatchers.Default)
  private var listener: BandwidthListener? = null
  private var job: Job? = null

  interface BandwidthListener {
    fun onBandwidthChanged(downstreamKbps: Int, upstreamKbps: Int)
  }

  fun notifyBandwidth(downstreamKbps: Int, upstreamKbps: Int) {
    logger.log("Network caps changed dn:$downstreamKbps, up:$upstreamKbps")
    listener?.onBandwidthChanged(downstreamKbps, upstreamKbps)
  }

  fun startObserving(listener: BandwidthListener) {
    this.listener = listener

    // Listens both to the default network and to any network with internet capability; changes on
    // networks that are not active are filtered out after the delay.
    connectivityManager.registerDefaultNetworkCallback(this)
    connectivityManager.registerNetworkCallback(request, this)

    //  get initial values
    connectivityManager.activeNetwork?.let { network ->
      val caps = connectivityManager.getNetworkCapabilities(network)
      // Missing capabilities yield 0 for both directions instead of skipping the initial report.
      notifyBandwidth(
        caps?.linkDownstreamBandwidthKbps ?: 0,
        caps?.linkUpstreamBandwidthKbps ?: 0,
      )
    }
  }

  fun stopObserving() {
    job?.cancel()
    connectivityManager.unregisterNetworkCallback(this)
  }

  override fun onCapabilitiesChanged(
    network: Network,
    networkCapabilities: NetworkCapabilities,
  ) {
    super.onCapabilitiesChanged(network, networkCapabilities)
    // debounce rapid capability changes; report only for the active network
    job?.cancel()
    // Cancelling the previous job also cancels its child main-thread launch, so in a burst of
    // changes less than 1000 ms apart only the last one is reported.
    job =
      scope.launch {
        delay(1000)
        launch(Dispatchers.Main) {
          // Checked after the delay, so a network that stopped being active in the meantime is
          // ignored.
          if (connectivityManager.activeNetwork?.networkHandle != network.networkHandle) return@launch
          notifyBandwidth(
            networkCapabilities.linkDownstreamBandwidthKbps,
            networkCapabilities.linkUpstreamBandwidthKbps,
          )
        }
      }
  }
}
