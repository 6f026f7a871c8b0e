/*
 * Hosts the app's navigation graph and turns a shared view model's LiveData and one-shot events
 * into screen changes, launched activities, dialogs and toasts. onCreate sets up every
 * subscription. Incoming intents go through handleIntent, either on first creation or through
 * onNewIntent. handleIntent passes a deep link to the view model or, during a meeting, jumps to a
 * fragment named in the extras. A back callback, switched by the companion helpers, changes what
 * back does during a meeting. The last seen orientation survives recreation through the saved
 * state bundle, so onStart logs only real changes.
 */
package net.evvotec.anymeeting.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.necam.mobilemeetings.R
import app.main.update.MainActivityViewModel
import java.net.URLEncoder
import app.meeting.rtc.RemoteConfigHelper
import app.ellanix.PermissionsManager as PermissionHandler
import app.email.domain.consumeInt
import app.email.domain.dialNumber
import app.email.domain.navigateWithPopUp
import app.email.domain.showToast
import app.email.domain.showToastResource
import extensions.viewModel
import net.evvotec.anymeeting.MeetingApp
import net.evvotec.anymeeting.gdpr.ConsentActivity
import net.evvotec.anymeeting.ui.util.NetworkChangeObserver
import net.evvotec.anymeeting.ui.util.ProximitySensorObserver
import analytics.Analytics
import app.util.event.observeEvent
import app.dialog2.ProgressDialogFragment
import app.dialog2.WebViewDialog
import app.logging.LogManager
import ui.main.MainActivityObserver

class MainActivity : AppCompatActivity(R.layout.activity_main), NetworkChangeObserver.Listener {

    /**
     * Static helpers that apply a LiveData value to an activity; a null value counts as false in
     * each of them.
     */
    companion object {
        const val NO_FLAG = 0

        fun onStatusChanged(activity: MainActivity, isMeetingActive: Boolean?) {
            // Both this helper and onStateChanged write isEnabled, so whichever runs last decides
            // whether back is intercepted.
            activity.backPressedCallback.isEnabled = isMeetingActive == true
        }

        fun onConditionChanged(activity: MainActivity, isActive: Boolean?) {
            activity.proximitySensorObserver.onAudioModeChanged(isActive == true)
        }

        fun onToggleChanged(activity: MainActivity, isMeetingError: Boolean?) {
            activity.backPressedCallback.setMeetingError(isMeetingError == true)
        }

        fun onStateChanged(activity: MainActivity, supported: Boolean?) {
            activity.backPressedCallback.isEnabled = supported != true
        }

        fun onFlagChanged(activity: MainActivity, isMeetingFinished: Boolean?) {
            // Removes meetingFragment and everything above it, but only while a meeting screen is
            // showing; otherwise the back stack is left alone.
            if (isMeetingFinished == true && activity.isOnMeetingDestination()) {
                activity.navController.popBackStack(R.id.meetingFragment, true)
            }
        }
    }

    /**
     * Destinations that count as being inside a meeting; they turn the proximity sensor on and
     * route intents in handleIntent to in-meeting fragments.
     */
    private val meetingDestinations = arrayOf(
            R.id.meetingFragment,
            R.id.ralvoTorFragment,
            R.id.meetingSecuritySettingsFragment,
            R.id.bralaNoFragment,
            R.id.meetingNotesFragment,
            R.id.attendeeFragment,
            R.id.bralaNoRecipientsFragment,
            R.id.endToEndAttendeeFragment
    )
    /**
     * Meeting screens that a meetingEncryption event must not pop back from.
     */
    private val restrictedDestinations = arrayOf(
        R.id.meetingFragment,
        R.id.endToEndAttendeeFragment
    )

    private val viewModel by viewModel<MainActivityViewModel>()
    private val networkObserver = NetworkChangeObserver(this, this)
    private val proximitySensorObserver = ProximitySensorObserver(this)
    private var lastOrientation: Int = 0

    val permissionHandler = PermissionHandler()

    private val uiLogger = LogManager.createLogger("MainActivity", "UI")

    /**
     * Starts disabled, so back uses the default behaviour until a companion helper enables it.
     */
    private val backPressedCallback =
            object : OnBackPressedCallback(false) {

                private var isMeetingError = false

                override fun handleOnBackPressed() {
                    // While a meeting error is flagged, back only clears the view model's meeting
                    // flag and stays on the current screen.
                    if (isMeetingError) {
                        viewModel.setMeetingFlag(false)
                    } else {
                        navController.navigateUp()
                    }
                }

                fun setMeetingError(isMeetingError: Boolean) {
                    this.isMeetingError = isMeetingError
                }
            }
    /**
     * Registered as a field so it exists before the activity starts; ConsentActivity results come
     * back here and go to the view model.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
            this.registerForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
            ) { result ->
                viewModel.handleActivityResult(result)
            }

    private lateinit var navController: NavController

    private var loadingDialog: ProgressDialogFragment? = null

    private fun handleIntent(intent: Intent) {
        if (!isOnMeetingDestination()) {
            viewModel.handleDeepLink(intent.data)
        } else {
            // The extra is read with a default of 0, and 0 means no target, so the intent is then
            // ignored.
            val targetFragment =
                    intent.extras.consumeInt(this, R.string.arg_navigation_target_fragment, 0)
            if (targetFragment != 0) {
                if (targetFragment == R.id.bralaNoFragment) {
                    Analytics.logEvent("Mobile App - Meeting Chat - Open Chat from Background Notification", true)
                }

                // Opening the meeting screen pops up to meetingFlow. Other targets pop up to
                // meetingFragment, so the meeting screen stays below them.
                if (targetFragment == R.id.meetingFragment) {
                    navController.navigateWithPopUp(
                            targetFragment,
                            intent.extras,
                            R.id.meetingFlow
                    )
                } else {
                    // Skips navigating when the target is already on top, which avoids stacking a
                    // second copy.
                    if (navController.currentDestination?.id != targetFragment) {
                        navController.navigateWithPopUp(
                                targetFragment,
                                intent.extras,
                                R.id.meetingFragment
                        )
                    }
                }
            }
        }
    }

    private fun isOnMeetingDestination(): Boolean {
        val currentDestination = navController.currentDestination?.id
        return meetingDestinations.contains(currentDestination)
    }

    private fun isOnRestrictedDestination(): Boolean {
        val currentDestination = navController.currentDestination?.id
        return restrictedDestinations.contains(currentDestination)
    }

    override fun onNetworkChanged() {
        // One-shot: the first network change triggers an update check and then stops further
        // callbacks.
        viewModel.checkForAppUpdate(this, 0)
        networkObserver.unregister(lifecycle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.onAppUpdateResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces light mode for the whole app, whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener(RemoteConfigHelper::onFetchCompleted)

        (application as? MeetingApp)?.onMainActivityCreated()

        // The proximity sensor follows the destination: on for any meetingDestinations entry and
        // off for every other screen.
        navController = findNavController(R.id.navHostFragment).apply {
            addOnDestinationChangedListener { _, destination, _ ->
                proximitySensorObserver.setEnabled(meetingDestinations.contains(destination.id))
            }
        }
        onBackPressedDispatcher.addCallback(this, backPressedCallback)
        networkObserver.register(lifecycle)

        viewModel.navigateToLogin.observeEvent(this, doOnEvent = {
            val intent = Intent(
                    this@MainActivity,
                    ConsentActivity::class.java
            )
            intent.putExtra("arg_detailed_explanation", it)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activityResultLauncher.launch(intent)
        })

        // Observed only to keep the LiveData active.
        viewModel.restartRequired.observe(this) { }

        // The observer numbers pick the handler inside MainActivityObserver; meetingActive is
        // observed twice with different numbers.
        viewModel.serviceConnectionObserver.initWith(this, viewModel)
        viewModel.meetingActive.observe(this, MainActivityObserver(this, 0))
        viewModel.meetingActive.observe(this, MainActivityObserver(this, 1))
        viewModel.meetingActiveReady.observe(this, MainActivityObserver(this, 2))
        viewModel.encryptionEnabled.observe(this, MainActivityObserver(this, 3))
        viewModel.meetingSupported.observe(this, MainActivityObserver(this, 4))
        viewModel.meetingConnecting.observe(this, MainActivityObserver(this, 5))
        // A rating survey appears only after a meeting that actually connected.
        viewModel.actionState.observeEvent(this, doOnEvent = {
            if (it != null && it.wasConnected) {
                // No rating dialog is shown unless Remote Config gives WebViewDialog.baseUrl.
                val webViewDialog = if (WebViewDialog.getBaseUrl().isNotEmpty()) {
                    WebViewDialog().apply {
                        // Email and device name are URL-encoded because they can hold spaces or
                        // symbols; the other values are passed as they are.
                        arguments =
                                bundleOf(
                                        "User_Outgoing_Video" to it.usedElroTro,
                                        "Blur" to it.usedBlur,
                                        "Incoming_Video_Count" to it.maxIncomingVideoCount,
                                        "User_Role" to if (it.isHost) "host" else "attendee",
                                        "Screenshare" to it.usedScreenShare,
                                        "User_Email" to URLEncoder.encode(it.email, "utf-8"),
                                        "Device" to URLEncoder.encode(
                                                "${Build.MANUFACTURER} ${Build.MODEL}",
                                                "utf-8"
                                        ),
                                        "Meeting_Code" to it.meetingCode,
                                        "App_Version" to 1228002,
                                        "OS" to "Android",
                                        "Source" to "BlueMeet"
                                )
                    }
                } else null

                webViewDialog?.show(supportFragmentManager, "Rating")
            }
        })

        // If the target is one of mainFlow, it is popped inclusively and then navigated to again,
        // so it is not duplicated.
        viewModel.confirmedNavigation.observeEvent(this, doOnEvent = {
            val mainFlow = listOf(
                    R.id.mainContentFragment,
                    R.id.startFragment
            )
            navController.also { navController ->
                val shouldPopInclusively = mainFlow.contains(it.id)
                // Stops at the first destination that could be popped.
                mainFlow.all { !navController.popBackStack(it, shouldPopInclusively) }
            }
            navController.navigate(
                    it.id,
                    it.data,
                    null,
                    null
            )
        })

        viewModel.uriPathEvents.observeEvent(this) { url ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Any web link resolves the installed browsers; this app itself is left out of the chooser.
            val dummyIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://dummy.com"))
            // Each browser found becomes a copy of the real intent pinned to that package.
            val targetIntents = packageManager.queryIntentActivities(dummyIntent, 0)
                    .filter { it.activityInfo.packageName != packageName }
                    .mapNotNull { it.activityInfo?.packageName }
                    .map { Intent(intent).setPackage(it) }
                    .toMutableList()
            if (targetIntents.isNotEmpty()) {
                // The first copy is the chooser's main target and the rest go in as initial
                // intents. With three browsers, that gives one main target and two extra entries.
                val chooser = Intent.createChooser(targetIntents.removeAt(0), "")
                if (targetIntents.isNotEmpty()) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toTypedArray())
                }
                startActivity(chooser)
            } else {
                showToast(getString(R.string.no_activity_found))
            }
        }

        viewModel.deepLinkMessage.observeEvent(this) {
            dialNumber(it)
        }
        lifecycle.addObserver(proximitySensorObserver)

        // Runs only on a fresh start. A restored activity keeps its orientation from the bundle,
        // and a launch from recents does not replay an old deep link. In those skipped cases
        // lastOrientation stays 0, so the first onStart logs the orientation unless the
        // configuration reports 0.
        if (savedInstanceState == null) {
            val launchedFromHistory = intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
            if (!launchedFromHistory) {
                handleIntent(intent)
                lastOrientation = resources.configuration.orientation
            }
        }
        // Null is ignored. Any non-null value dismisses the current dialog first, and only true
        // shows a new one.
        viewModel.loadingState.observe(this) { state ->
            state?.let { showLoading ->
                loadingDialog?.dismiss()
                if (showLoading) {
                    val text = getString(R.string.dialog_progress_loading_text)
                    val dialog = ProgressDialogFragment.newInstance(text)
                    loadingDialog = dialog
                    dialog.show(supportFragmentManager, "DIALOG_TAG")
                }
            }
        }
        viewModel.toastResource.observeEvent(this) {
            showToastResource(it)
        }
        viewModel.meetingEncryption.observeEvent(this) {
            // When encryption changes on a meeting sub-screen, it returns to meetingFragment and
            // keeps it. On meetingFragment or endToEndAttendeeFragment, nothing happens.
            if (it && isOnMeetingDestination() && !isOnRestrictedDestination()) {
                navController.popBackStack(R.id.meetingFragment, false)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        val meetingApp = application as? MeetingApp
        // Stops file logging only when the application is a MeetingApp.
        meetingApp?.let { LogManager.stopWritingLogsToFile(it) }
        backPressedCallback.remove()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered to the running activity follow the same routing as the launch intent.
        handleIntent(intent)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results also reach the shared permissionHandler, which other code can reach through this
        // public property.
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the orientation saved in onSaveInstanceState, so a rotation is detected in the
        // next onStart.
        lastOrientation = savedInstanceState.getInt("last_orientation")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume; the view model decides whether to send the navigateToLogin event
        // that opens ConsentActivity.
        viewModel.requestNavigateToLogin()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("last_orientation", lastOrientation)
    }

    override fun onStart() {
        super.onStart()
        uiLogger.log("activity opened")

        val currentOrientation = resources.configuration.orientation
        // Only a real change is logged, and the new value is stored so the same orientation is not
        // logged again.
        if (currentOrientation != lastOrientation) {
            viewModel.logOrientationChange(currentOrientation)
            lastOrientation = currentOrientation
        }
        Analytics.logAppTransition(true)
    }

    override fun onStop() {
        super.onStop()
        uiLogger.log("activity closed")
        Analytics.logAppTransition(false)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up button goes through the back dispatcher, so the meeting back callback
        // applies to it as well.
        onBackPressed()
        return true
    }

}
