package net.evvotec.anymeeting.ui.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.PowerManager
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.logging.LogManager
import app.logging.Logger
import java.lang.ref.WeakReference

/**
 * Observes lifecycle and manages proximity sensor to turn off screen if possible/needed.
 *
 * While enabled and started, the screen is kept on, and the proximity wake lock is held
 * whenever the handset audio mode is on.
 */
class ProximitySensorObserver(
    activity: AppCompatActivity?
) : LifecycleObserver {

    /**
     * Held weakly so the observer never keeps the activity alive; once collected, every window and
     * power call becomes a no-op.
     */
    private var contextRef: WeakReference<AppCompatActivity>? =
        activity?.let { WeakReference(it) }
    private var isEnabled = false
    private var isHandsetOn = false

    private val logger: Logger = LogManager.getLogger("ProximitySensorObserver", "UI")

    private var wakeLockProximity: PowerManager.WakeLock? = null

    private val powerManager: PowerManager? get() = contextRef?.get()?.getSystemService(Context.POWER_SERVICE) as? PowerManager

    private val window: Window? get() = contextRef?.get()?.window

    /**
     * False when the activity is gone, so a collected activity is treated as not started.
     */
    private val isStarted get() = contextRef?.get()?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true

    private fun resetActivityFlag() {
        window?.let {
            logger.debug("Cleared FLAG_KEEP_SCREEN_ON")
            it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun setActivityFlag() {
        window?.let {
            logger.debug("Set FLAG_KEEP_SCREEN_ON")
            it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Acquires a proximity wake lock that turns the screen off while the sensor is covered.
     */
    @SuppressLint("NewApi")
    private fun startProximitySensor() {
        // Returning early keeps a second acquire from replacing the reference and leaking the
        // first lock.
        if (wakeLockProximity != null) {
            return
        }

        // Failures to create or acquire the wake lock are logged and ignored.
        try {
            wakeLockProximity = powerManager?.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                ProximitySensorObserver::class.java.canonicalName
            )?.apply {
                logger.debug("Starting proximity wakelock")
                // The timeout bounds the hold to MAX_TIMEOUT even if release is never reached.
                acquire(MAX_TIMEOUT)
            }

        } catch (e: Exception) {
            logger.warn("Starting proximity wakelock failed", e)
        }
    }

    private fun stopProximitySensor() {
        wakeLockProximity?.let {
            // Cleared before releasing so a later start can create a fresh lock even if the old
            // one was no longer held.
            wakeLockProximity = null
            if (it.isHeld) {
                logger.debug("Stopping proximity wakelock")
                // This flag defers turning the screen back on until the sensor reports nothing
                // near.
                it.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            }
        }
    }

    /**
     * Sets if current proximity feature is 'enabled' or will be 'disabled'.
     *
     * The screen is turned off by the proximity sensor only if this method
     * is called with 'isEnabled' value set to 'true' (default value of
     * 'isEnabled' field is 'false').
     *
     * This method can be called at any moment instance had been started or not.
     */
    fun setEnabled(isEnabled: Boolean) {
        val stateChanged = this.isEnabled != isEnabled
        this.isEnabled = isEnabled
        // A repeated value or a not-yet-started activity only records the flag; onStart applies it
        // later.
        if (!stateChanged || !isStarted) {
            return
        }
        if (isEnabled) {
            onStart()
        } else {
            onStop()
        }
    }

    fun isEnabled(): Boolean {
        return isEnabled
    }

    /**
     * Updates current audio mode configuration and turns off screen if possible/needed.
     *
     * This method can be called as soon as audio configuration had been changed so update
     * can come at any moment.
     */
    fun onAudioModeChanged(isHandsetOn: Boolean) {
        // Stored even while disabled or stopped so onStart can replay the latest mode.
        this.isHandsetOn = isHandsetOn

        // Do not turn off screen when instance is not started or disabled
        if (!isEnabled || !isStarted) {
            return
        }

        if (this.isHandsetOn) {
            startProximitySensor()
        } else {
            stopProximitySensor()
        }
    }

    /**
     * Runs regardless of isEnabled, so disabling always drops the screen flag and the lock.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        resetActivityFlag()
        stopProximitySensor()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        if (!isEnabled) {
            return
        }
        setActivityFlag()
        // Replays the last reported mode so the lock matches audio state after a restart.
        onAudioModeChanged(isHandsetOn)
    }

    companion object {
        /**
         * Maximum time the proximity wake lock is held: 12 hours.
         */
        const val MAX_TIMEOUT = 12L * 60 * 60 * 1000
    }
}
