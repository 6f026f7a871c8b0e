/*
 * Collects app-wide analytics state in one singleton and forwards events to Tracker, Firebase
 * Analytics and Heap. init must run first: until then appContext and firebaseAnalytics are null,
 * so screen views, the Intermedia user property and the orientation key are silently skipped.
 * Setters and logScreenChange store the current screen, auth state and counters. logEvent later
 * stamps these onto each event bundle and suppresses back-to-back repeats of the same event name.
 * The wrapper methods only add their own keys before delegating to logEvent, while app transitions
 * go straight to Tracker.
 */
package analytics

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.logging.LogManager
import app.meeting.rtc.RemoteConfig
import analytics2.Tracker
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.heapanalytics.android.Heap
import net.evvotec.anymeeting.AppBuildInfo

object Analytics {

    private val analyticsLog = LogManager.createLogger("Analytics", "ANALYTICS")
    private val uiLog = LogManager.createLogger("Analytics", "UI")

    private var firebaseAnalytics: FirebaseAnalytics? = null

    private var screenName: String? = null
    private var requestCount = 0
    private var videoFeedsCount = 0
    private var attendeeCount = 0
    private var lastEvent: String? = null
    private var authenticated: Boolean = false
    private var appContext: Context? = null
    private var lastIntermediaUser: Boolean? = null

    fun init(appContext: Context) {
        this.appContext = appContext
        // Tracker, Firebase Analytics and Crashlytics collection are all enabled only when the
        // build's analytics setting is PUB, and any other value turns all three off.
        val isEnabled = AppBuildInfo.analytics == AppBuildInfo.Analytics.PUB
        Tracker.setEnabled(isEnabled)
        firebaseAnalytics = FirebaseAnalytics.getInstance(appContext).apply {
            setAnalyticsCollectionEnabled(isEnabled)
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(isEnabled)
    }

    fun logScreenView(screenName: String) {
        firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        }
    }

    /**
     * The caller's keys are applied first, so orientation, screen and authenticated overwrite any
     * caller key with the same name. An event is dropped when its name equals the last sent one
     * and force is false, even if its parameters differ: for example, two button_click events in a
     * row with different types send only the first.
     */
    fun logEvent(event: String, force: Boolean = false, bundleInitializer: (Bundle.() -> Unit)? = null) {
        val bundle = Bundle()
        bundleInitializer?.invoke(bundle)
        appContext?.resources?.configuration?.orientation?.let {
            // Every orientation other than portrait, including an undefined one, is reported as
            // landscape.
            val orientation = if (Configuration.ORIENTATION_PORTRAIT == it) "portrait" else "landscape"
            bundle.putString("orientation", orientation)
        }
        screenName?.let { bundle.putString("screen", it) }
        bundle.putBoolean("authenticated", authenticated)
        if (event != lastEvent || force) {
            analyticsLog.log("event: $event, $bundle")

            Tracker.logEvent(event, bundle)
            // lastEvent advances only when an event is actually sent, so dropped repeats do not
            // reset the comparison.
            lastEvent = event
        }
    }

    fun identify(userId: String) {
        analyticsLog.log("identify $userId")

        Heap.identify(userId)
    }

    fun resetIdentity() {
        analyticsLog.log("reset identity")

        Heap.resetIdentity()
    }

    fun setIntermediaUser(isIntermediaUser: Boolean) {
        analyticsLog.log("user properties: isIntermediaUser, $isIntermediaUser")

        firebaseAnalytics?.setUserProperty("isIntermediaUser", "$isIntermediaUser")
        // On the first call lastIntermediaUser is still null, so no fetch happens. Later calls
        // fetch remote config only when the value flips, for example false then true.
        lastIntermediaUser?.let {
            if (it != isIntermediaUser) {
                RemoteConfig.fetch()
            }
        }
        lastIntermediaUser = isIntermediaUser
    }

    fun setEmailProperty(email: String) {
        analyticsLog.log("user properties: Email, $email")

        Heap.addUserProperties(mapOf("Email" to email))
    }

    /**
     * The stored counts are not added to events automatically. Only logSimpleEvent and the Bundle
     * extensions below read them.
     */
    fun setRequestCount(requestCount: Int) {
        this.requestCount = requestCount
    }

    fun setVideoFeedsCount(videoFeedsCount: Int) {
        this.videoFeedsCount = videoFeedsCount
    }

    fun setAttendeeCount(participantCount: Int) {
        this.attendeeCount = participantCount
    }

    fun logSimpleEvent(event: String, bundleInitializer: (Bundle.() -> Unit)? = null) {
        // request_count is put after the caller's keys, so it overrides a caller key of the same
        // name.
        logEvent(event) {
            bundleInitializer?.invoke(this)
            putInt("request_count", requestCount)
        }
    }

    fun logToggleEvent(event: String, isOn: Boolean, bundleInitializer: (Bundle.() -> Unit)? = null) {
        logEvent(event) {
            bundleInitializer?.invoke(this)
            putString("toggle_state", if (isOn) "on" else "off")
        }
    }

    fun logButtonClick(name: String) {
        logEvent("button_click") {
            putString("type", name)
        }
    }

    fun logVideoMode(mode: String) {
        logEvent("video_mode") {
            putString("mode", mode)
        }
    }

    /**
     * The screen name is stored at once, so later events carry it even when the fragment has no
     * activity and the screen view is never logged.
     */
    fun logScreenChange(fragment: Fragment, screenName: String) {
        uiLog.log("Screen changed to $screenName")
        this.screenName = screenName
        fragment.activity?.runOnUiThread {
            logScreenView(screenName)
        }
    }

    /**
     * Transitions call Tracker directly, so they are never deduplicated and carry no orientation
     * or authenticated keys.
     */
    fun logAppTransition(toForeground: Boolean) {
        if (toForeground) {
            Bundle().apply {
                val theme = appContext?.resources?.configuration?.uiMode?.let {
                    // Any masked night-mode value outside the three matched leaves theme null, and
                    // the bundle then has no theme key.
                    when (it and Configuration.UI_MODE_NIGHT_MASK) {
                        3 -> "auto"
                        Configuration.UI_MODE_NIGHT_NO -> "light"
                        Configuration.UI_MODE_NIGHT_YES -> "dark"
                        else -> null
                    }
                }
                theme?.let { putString("theme", it) }
                Tracker.logEvent("Mobile App - App Transition - To Foreground", this)
            }
        } else {
            val bundle = Bundle().apply {
                screenName?.let { putString("screen", it) }
            }
            Tracker.logEvent("Mobile App - App Transition - To Background", bundle)
        }
    }

    fun getScreenName(): String? {
        return screenName
    }

    fun setAuthenticated(authenticated: Boolean) {
        this.authenticated = authenticated
    }

    /**
     * As member extensions these can only be called where Analytics is an implicit receiver, such
     * as inside this object or under with(Analytics).
     */
    fun Bundle.putVideoFeedsCount() {
        putInt("videofeeds_count", videoFeedsCount)
    }

    fun Bundle.putAttendeeCount() {
        putInt("attendee_count", attendeeCount)
    }
}
