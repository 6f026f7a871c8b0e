/*
 * Hosts the home screen by putting either a calendar child fragment or a plain home content
 * fragment into one container, chosen by a remote-config calendar flag, and swapping them when
 * that flag's live data changes. One-shot view model events become navigation, dialogs, toasts,
 * deep-link handling and permission requests. The fragment also acts as host for the calendar
 * module, handing it injected network, token, logging and analytics dependencies plus an
 * environment. Injection runs in onAttach, before the view and its children are built. Permission
 * flows go through the activity's permission handler with a nested callback that starts a meeting
 * or offers the app settings.
 */
package net.evvotec.anymeeting.ui.features.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import analytics.Analytics
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import auth.interceptors.TokenRefresher as CalendarTokenProvider
import bundle.BaseFragment
import host.CalendarActionListener
import host.CalendarDependenciesProvider
import host.CalendarEventListener
import app.calendar.EventSink
import app.calendar.Logger
import com.necam.mobilemeetings.R
import app.meeting.rtc.RemoteConfig
import app.dialog2.MessageDialog
import app.dialog2.ProgressDialogFragment
import home.HomeCallbacks
import app.home.HomeContentFragment
import app.home.HomeViewModel
import app.home.MeetingCodeReceiver
import app.home.SettingsRedirectDialog
import javax.inject.Inject
import app.util.event.distinctUntilChanged2
import app.util.event.observeEvent
import app.logging.LogManager
import app.main.update.MainActivityViewModel
import net.evvotec.anymeeting.AppBuildInfo
import net.evvotec.anymeeting.BuildEnvironment
import net.evvotec.anymeeting.MeetingApp
import net.evvotec.anymeeting.ui.MainActivity
import net.evvotec.calendar.CalendarEnvironment
import net.evvotec.calendar.ui.fragment.CalendarFragment
import okhttp3.OkHttpClient
import app.home.ui.HomeFragmentActions
import app.email.domain.EmptyDialogClickListener
import extensions.ViewModelFactory
import app.email.domain.consumeBoolean
import app.email.domain.consumeString
import app.email.domain.navigateFromFragment
import app.email.domain.openUrl
import app.email.domain.showDialogFragment

/**
 * Implements the calendar module's dependency and event contracts and the home callbacks, so the
 * children can reach their host. Children are found again only by the tags "calendar_fragment" and
 * "home_content_fragment", so any new transaction into the container must reuse them.
 */
class HomeFragment : BaseFragment(R.layout.fragment_home), CalendarDependenciesProvider,
    CalendarEventListener, HomeCallbacks {

    companion object {
        const val INITIAL_STATE = 0
    }

    private val logger = LogManager.createLogger("HomeFragment", "UI")

    /**
     * Scoped to this fragment and public so the nested permission callbacks can start meetings
     * through it; meetingViewModel is activity-scoped and shared with other fragments of the same
     * activity.
     */
    val viewModel: HomeViewModel by viewModels { ViewModelFactory }
    private val meetingViewModel: MainActivityViewModel by activityViewModels { ViewModelFactory }

    /**
     * Keeps the dialog currently shown so the next loading change can dismiss it before another
     * one appears.
     */
    private var loadingDialog: ProgressDialogFragment? = null

    /**
     * These lateinit overrides are filled by injection in onAttach; reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    @Inject
    override lateinit var okhttpClientBuilder: OkHttpClient.Builder

    @Inject
    override lateinit var calendarTokenProvider: CalendarTokenProvider

    @Inject
    override lateinit var calendarModuleLogger: Logger

    @Inject
    override lateinit var calendarModuleAnalytics: EventSink

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs before onCreateView, so the dependencies are set before either child fragment is
        // created.
        MeetingApp.appComponent().injectHomeFragment(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // The live value wins; until the live data has emitted, its value is null and the static
        // flag decides.
        val isCalendarEnabled = RemoteConfig.calendarIntegrationLiveData.value
            ?: RemoteConfig.isCalendarIntegrationEnabled
        if (isCalendarEnabled) {
            // A child is added only when none with that tag exists, so a child restored after
            // recreation is kept, and replace leaves at most one child in the container.
            if (findCalendarFragment() == null) {
                // The confirm url may be null, in which case the calendar starts without one.
                val calendarUrl = arguments?.consumeString(
                    context,
                    R.string.arg_navigation_calendar_confirm_url
                )
                childFragmentManager.beginTransaction()
                    .replace(
                        R.id.containerCalendar,
                        CalendarFragment.newInstance(calendarUrl),
                        "calendar_fragment"
                    )
                    .commit()
            }
        } else {
            if (findHomeContentFragment() == null) {
                childFragmentManager.beginTransaction()
                    .replace(
                        R.id.containerCalendar,
                        HomeContentFragment(),
                        "home_content_fragment"
                    )
                    .commit()
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.meetingDetailsEvent.observeEvent(viewLifecycleOwner) {
            meetingViewModel.joinMeeting(it)
            navigateFromFragment(R.id.action_mainContentFragment_to_meetingFragment)
        }
        // A missing id becomes an empty string, and a missing accept button falls back to the
        // platform OK label.
        viewModel.errorMessageState.observeEvent(viewLifecycleOwner) {
            context?.let { ctx ->
                MessageDialog.newInstance(
                    context = ctx,
                    id = it.id ?: "",
                    message = it.message,
                    title = it.title,
                    titleResId = null,
                    positiveButtonResId = it.acceptButton ?: android.R.string.ok,
                    negativeButtonResId = it.cancelButton,
                    data = it.data,
                ).showDialogFragment(this)
            }
        }
        viewModel.errorTypeState.observeEvent(viewLifecycleOwner) {
            context?.let { ctx ->
                Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            }
        }
        // A server-side logout is recorded with method "server" before the global logout
        // navigation.
        viewModel.notAuthorizedState.observeEvent(viewLifecycleOwner) {
            Analytics.logEvent("logout") { putString("method", "server") }
            navigateFromFragment(R.id.action_global_logout)
        }
        // The url opens only while the fragment still has a context.
        viewModel.messageEvent.observeEvent(viewLifecycleOwner) {
            context?.run { openUrl(it) }
        }
        // Uses plain observe rather than observeEvent, so the current loading state is delivered
        // again after the view is recreated.
        viewModel.isLoading.observe(viewLifecycleOwner, ::toggleLoadingDialog)
        viewModel.openUriEvent.observeEvent(viewLifecycleOwner) {
            meetingViewModel.handleDeepLink(it)
        }
        // The emitted resource id is used as a navigation action.
        viewModel.messageResId.observe(viewLifecycleOwner) { navigateFromFragment(it) }
        viewModel.startMeetingEvent.observeEvent(viewLifecycleOwner) {
            // The request code is 302 below Android O and 301 from O on; if the activity is not a
            // MainActivity, no request is made.
            val requestCode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 302 else 301
            (activity as? MainActivity)?.permissionHandler?.requestPermissions(
                activity,
                requestCode,
                SettingsRedirectDialog(this, this, it)
            )
        }
        viewModel.meetingName.observe(viewLifecycleOwner, ::handleMeetingFinished)
        RemoteConfig.calendarIntegrationLiveData.distinctUntilChanged2().observe(
            viewLifecycleOwner,
            ::updateCalendarFragment
        )

        // Runs only on a fresh creation, so recreation neither starts the meeting again nor
        // re-handles the calendar url.
        if (savedInstanceState == null) {
            val needStartMeeting = arguments.consumeBoolean(
                context,
                R.string.arg_navigation_start_meeting
            )
            // PermissionRequestCallback reads the meeting code, email and name from the arguments
            // once permission is granted.
            if (needStartMeeting) {
                val requestCode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 302 else 301
                (activity as? MainActivity)?.permissionHandler?.requestPermissions(
                    activity,
                    requestCode,
                    PermissionRequestCallback(this, this)
                )
            }
            arguments?.consumeString(context, R.string.arg_navigation_calendar_confirm_url)?.toUri()?.also { uri ->
                val fragment = findCalendarFragment()
                // The uri reaches the calendar child only when that child exists and implements
                // CalendarActionListener.
                if (fragment is CalendarActionListener) {
                    fragment.handleUri(uri)
                }
            }
        }

    }

    /**
     * Only the dialog id and activity are forwarded to the view model; the data bundle is not
     * used.
     */
    override fun onDialogPositive(id: String, data: Bundle) {
        viewModel.onDialogResult(id, activity)
    }

    /**
     * A null state is ignored. Any open dialog is dismissed first, so true then true replaces the
     * dialog, while false only dismisses it.
     */
    fun toggleLoadingDialog(isLoading: Boolean?) {
        if (isLoading == null) {
            return
        }
        loadingDialog?.dismiss()
        when {
            isLoading -> {
                val text = getString(R.string.dialog_progress_loading_text)
                loadingDialog = ProgressDialogFragment.newInstance(
                    text
                ).also { it.show(parentFragmentManager, "DIALOG_TAG") }
            }
        }
    }

    /**
     * A null value is ignored. For example, if the flag turns true while home content is shown, a
     * calendar without a confirm url replaces it; if it turns true again, the calendar already
     * exists and nothing happens.
     */
    fun updateCalendarFragment(isCalendarEnabled: Boolean?) {
        if (isCalendarEnabled == null) return
        if (isCalendarEnabled && findCalendarFragment() == null) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.containerCalendar,
                    CalendarFragment.newInstance(null),
                    "calendar_fragment"
                )
                .commit()
        } else if (!isCalendarEnabled && findHomeContentFragment() == null) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.containerCalendar,
                    HomeContentFragment(),
                    "home_content_fragment"
                )
                .commit()
        }
    }

    /**
     * Routes a finished meeting's id to the shown child. The choice reads the static flag rather
     * than the live value; if the expected child is absent or is not a MeetingCodeReceiver, the
     * safe call makes this a no-op.
     */
    fun handleMeetingFinished(meetingId: String?) {
        if (meetingId == null) {
            return
        }
        if (RemoteConfig.isCalendarIntegrationEnabled) {
            findCalendarFragment()?.onMeetingFinished(meetingId)
        } else {
            (findHomeContentFragment() as? MeetingCodeReceiver)?.setMeetingCode(meetingId)
        }
    }

    /**
     * The same SDK-based request code as elsewhere; PermissionRetryCallback starts a meeting
     * without preset code, email or name.
     */
    override fun requestPermissions() {
        val requestCode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 302 else 301
        (activity as? MainActivity)?.permissionHandler?.requestPermissions(
            activity,
            requestCode,
            PermissionRetryCallback(this, this)
        )
    }

    override fun navigateToJoinMeeting() {
        navigateFromFragment(R.id.action_to_joinMeetingFragment)
    }

    /**
     * A calendar auth failure is logged, then handled as a logout through the view model.
     */
    override fun onAuthError() {
        logger.log("calendar callbacks onAuthError")
        viewModel.logout()
    }

    /**
     * An exhaustive mapping; PROD maps to PUB, and each other environment maps to its namesake.
     */
    override val calendarEnvironment: CalendarEnvironment
        get() = when (AppBuildInfo.environment) {
            BuildEnvironment.PROD -> CalendarEnvironment.PUB
            BuildEnvironment.PREPROD -> CalendarEnvironment.PRE_PROD
            BuildEnvironment.QA -> CalendarEnvironment.QA
            BuildEnvironment.DEV -> CalendarEnvironment.DEV
        }

    /**
     * The calendar's meeting url is parsed into a Uri and handled through the view model's
     * deep-link path.
     */
    override fun onStartMeeting(meetingUrl: String) {
        logger.log("calendar callbacks onStartMeeting $meetingUrl")
        viewModel.handleDeepLink(Uri.parse(meetingUrl))
    }

    /**
     * Returns null when no child has the tag or the child is of another type.
     */
    private fun findCalendarFragment() =
        childFragmentManager.findFragmentByTag("calendar_fragment") as? CalendarFragment

    private fun findHomeContentFragment() =
        childFragmentManager.findFragmentByTag("home_content_fragment") as? HomeContentFragment

    // Starts a meeting without preset data once permissions are granted, otherwise offers the app settings
    class PermissionRetryCallback(
        private val fragment: Fragment,
        private val homeFragment: HomeFragment
    ) : HomeFragmentActions {

        /**
         * All three meeting parameters are null here.
         */
        override fun onPermissionGranted() {
            homeFragment.viewModel.startMeeting(null, null, null)
        }

        /**
         * Returns without a dialog when the fragment is detached. The message resource is
         * formatted with the app name, the positive button opens this package's details page in
         * system settings, and the negative button does nothing.
         */
        override fun onPermissionDenied(messageResId: Int) {
            val appName = fragment.getString(R.string.app_name)
            val activity = fragment.activity ?: return
            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            intent.data = Uri.fromParts("package", activity.packageName, null)
            AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setMessage(fragment.getString(messageResId, appName))
                .setPositiveButton(R.string.dialog_settings_btn) { _, _ -> fragment.startActivity(intent) }
                .setNegativeButton(R.string.cancel, EmptyDialogClickListener.INSTANCE)
                .create()
                .show()
        }
    }

    // Starts a meeting from the navigation arguments once permissions are granted, otherwise offers the app settings
    class PermissionRequestCallback(
        private val fragment: Fragment,
        private val homeFragment: HomeFragment
    ) : HomeFragmentActions {

        /**
         * The arguments are read at grant time, not when the request is made; each of the three
         * values may be null.
         */
        override fun onPermissionGranted() {
            homeFragment.viewModel.startMeeting(
                homeFragment.arguments.consumeString(homeFragment.context, R.string.arg_navigation_meeting_code),
                homeFragment.arguments.consumeString(homeFragment.context, R.string.arg_navigation_email),
                homeFragment.arguments.consumeString(homeFragment.context, R.string.arg_navigation_name)
            )
        }

        /**
         * Same denial handling as PermissionRetryCallback: nothing is shown when the fragment is
         * detached, otherwise a dialog offers the app's details settings page.
         */
        override fun onPermissionDenied(messageResId: Int) {
            val appName = fragment.getString(R.string.app_name)
            val activity = fragment.activity ?: return
            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
            intent.data = Uri.fromParts("package", activity.packageName, null)
            AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setMessage(fragment.getString(messageResId, appName))
                .setPositiveButton(R.string.dialog_settings_btn) { _, _ -> fragment.startActivity(intent) }
                .setNegativeButton(R.string.cancel, EmptyDialogClickListener.INSTANCE)
                .create()
                .show()
        }
    }

}
