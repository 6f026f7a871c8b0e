/*
 * Tracks whether any Wi-Fi network exists and tells one listener when that changes. startObserving
 * logs all known networks, seeds the available flag from a Wi-Fi scan, then registers this object
 * as the callback; stopObserving unregisters it. Each callback rescans, notifies only on a change,
 * and reports the active transport to MeetingAnalytics.
 */
package app.network2

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.logging.LogManager
import app.logging.Logger
import app.meeting.rtc.MeetingAnalytics

class NetworkTypeObserver(private val connectivityManager: ConnectivityManager) : ConnectivityManager.NetworkCallback() {
  /**
   * Covers both Wi-Fi and cellular networks, so changes on a cellular network also trigger a Wi-Fi
   * rescan.
   */
  private val networkRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build()
  private val logger: Logger = LogManager.createLogger("NetworkTypeObserver", "Network connection")
  /**
   * Last known Wi-Fi presence, compared with each fresh scan so the listener hears only
   * transitions.
   */
  private var available = false

  interface NetworkChangeListener {
    fun onLowBandwidthChanged(isOnWifi: Boolean)
  }

  private var listener: NetworkChangeListener? = null

  /**
   * Wi-Fi wins when the active network has both transports; no active network or null capabilities
   * gives UNKNOWN_TRANSPORT.
   */
  private fun getActiveTransport(): Int {
    val activeNetwork = connectivityManager.activeNetwork
    val caps = activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
    return when {
      caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> NetworkCapabilities.TRANSPORT_WIFI
      caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> NetworkCapabilities.TRANSPORT_CELLULAR
      else -> UNKNOWN_TRANSPORT
    }
  }

  /**
   * Picks the first Wi-Fi network in the list, which need not be the active one; null capabilities
   * count as not Wi-Fi.
   */
  private fun findWifiNetwork(): Network? {
    return connectivityManager.allNetworks.firstOrNull {
      connectivityManager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
    }
  }

  private fun logNetwork(where: String, network: Network?) {
    if (network != null) {
      @Suppress("DEPRECATION")
      logger.log(
        "Network $where \n"
          + "\tnetInfo:${connectivityManager.getNetworkInfo(network)},"
          + "\n\tnetCaps ${connectivityManager.getNetworkCapabilities(network)},"
          + "\n\tnetLinkProperties ${connectivityManager.getLinkProperties(network)}"
      )
    }
  }

  /**
   * True only when some Wi-Fi network is listed, so a cellular-only connection returns false.
   */
  fun isConnected(): Boolean {
    return findWifiNetwork() != null
  }

  fun startObserving(listener: NetworkChangeListener) {
    logger.log("Proxy: ${connectivityManager.defaultProxy}")
    logNetwork("active", connectivityManager.activeNetwork)
    connectivityManager.allNetworks.forEachIndexed { index, network -> logNetwork("$index", network) }
    this.listener = listener
    available = findWifiNetwork() != null
    connectivityManager.registerNetworkCallback(networkRequest, this)
  }

  fun stopObserving() {
    connectivityManager.unregisterNetworkCallback(this)
  }

  override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
    super.onCapabilitiesChanged(network, networkCapabilities)
    // Ignores the passed capabilities and rescans every network, so a change on any network
    // re-evaluates Wi-Fi presence.
    val newAvailablilty = findWifiNetwork() != null
    if (newAvailablilty != available) {
      available = newAvailablilty
      listener?.onLowBandwidthChanged(newAvailablilty)
    }

    logNetwork("caps changed", network)

    // when network capabilities changed we notify listener about network type
    MeetingAnalytics.listener?.onNetworkTypeChanged(getActiveTransport())
  }

  override fun onLost(network: Network) {
    val wifiNetwork: Network? = findWifiNetwork()
    // A Wi-Fi network equal to the lost one counts as gone; losing the only Wi-Fi network gives
    // false even if it is still listed.
    val newAvailablilty = wifiNetwork != null && wifiNetwork != network
    if (available != newAvailablilty) {
      available = false
      listener?.onLowBandwidthChanged(false)
    }

    MeetingAnalytics.listener?.onNetworkTypeChanged(getActiveTransport())
  }

  companion object {
    // reported when the active network is neither wifi nor cellular
    private const val UNKNOWN_TRANSPORT = -1
  }
}
