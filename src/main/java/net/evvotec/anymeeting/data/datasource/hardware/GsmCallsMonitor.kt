/*
 * Watches system phone-state and outgoing-call broadcasts and tells one CallStateListener whether
 * a cellular call is in progress. startListening registers the receiver only while
 * READ_PHONE_STATE is granted, and the registered flag keeps it from being registered or
 * unregistered twice. stopListening drops the listener and unregisters. onReceive maps an outgoing
 * call or the off-hook state to true and the idle state to false.
 */
package net.evvotec.anymeeting.data.datasource.hardware

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import app.logging.LogManager

class GsmCallsMonitor(private val context: Context) : BroadcastReceiver() {

    private val logger =
        LogManager.createLogger("GsmCallsMonitor", "Service call connection")

    private val telephonyManager by lazy {
        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    private var listener: CallStateListener? = null

    private var registered = false

    /**
     * A second call replaces the listener. Without the permission it also clears any earlier
     * listener and unregisters, so no further updates arrive.
     */
    fun startListening(listener: CallStateListener) {
        val permissionGranted = ContextCompat
            .checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
        if (permissionGranted) {
            this.listener = listener
            if (!registered) {
                val filter = IntentFilter()
                filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL)
                context.registerReceiver(this, filter)
                registered = true
            }
        } else {
            this.listener = null
            if (registered) {
                context.unregisterReceiver(this)
                registered = false
            }
        }
    }

    fun stopListening() {
        listener = null
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        logger.log("onReceive [action:$action]")
        if (action == Intent.ACTION_NEW_OUTGOING_CALL) {
            listener?.onGsmCallsUpadted(true)
        } else if (action == "android.intent.action.PHONE_STATE") {
            val callState = intent?.getStringExtra(
                TelephonyManager.EXTRA_STATE
            )
            // The ringing state and a missing extra match neither branch, so an incoming call that
            // has not been answered reports nothing.
            when {
                callState == TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                    listener?.onGsmCallsUpadted(true)
                }
                callState == TelephonyManager.EXTRA_STATE_IDLE -> {
                    listener?.onGsmCallsUpadted(false)
                }
            }
        }
    }

    interface CallStateListener {
        fun onGsmCallsUpadted(inCall: Boolean)
    }
}
