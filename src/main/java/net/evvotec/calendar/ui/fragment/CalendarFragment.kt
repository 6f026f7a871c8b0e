/*
 * Shows the calendar list, sends user actions to a view model, and turns the view model's live
 * data and events into adapter updates, dialogs, toasts, browser or dialer intents and calls on an
 * enclosing listener. On attach it searches up the parent-fragment chain, then the activity, for a
 * dependencies provider, builds the calendar component from it and stores it in the holder that
 * the view model factory reads. onAttach must therefore run before viewModel is first touched.
 * Observers are bound in onViewCreated to the view lifecycle, and a sign-up uri can arrive as an
 * argument or through handleUri.
 */
package net.evvotec.calendar.ui.fragment

import analytics.AnalyticsProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import home.calendar.ui.CalendarAdapter
import home.calendar.ui.CalendarCallbacks
import com.necam.mobilemeetings.R
import app.calendar3.CalendarComponentFactory
import app.calendar3.CalendarComponentHolder
import app.calendar4.Analytics
import app.calendar4.CalendarConfigurator
import app.dialog3.ConfirmDialogFragment
import app.dialog3.DialogCallbacks
import app.dialog2.ProgressDialogFragment
import app.email.domain.showDialogFragment as setTargetAndShow
import host.CalendarActionListener
import host.CalendarDependenciesProvider
import host.CalendarEventListener
import app.email.domain.startActivitySafely
import app.util.event.observeEvent
import app.meeting3.ScheduledMeetingData
import net.evvotec.anymeeting.ui.util.NetworkChangeObserver
import calendar.ui.viewmodel.CalendarFragmentViewModel

class CalendarFragment : Fragment(), CalendarCallbacks, CalendarActionListener, DialogCallbacks {

    /**
     * Created in onAttach and cleared in onDetach; onPause and onResume reach it through safe
     * calls, so they do nothing while it is null.
     */
    private var networkObserver: NetworkChangeObserver? = null
    /**
     * Keeps the last shown progress dialog so that each isProcessing change can dismiss it before
     * a new one is possibly shown.
     */
    private var progressDialog: ProgressDialogFragment? = null

    // The factory reads the component that onAttach installs
    private val viewModel: CalendarFragmentViewModel by viewModels(
        factoryProducer = { CalendarComponentHolder.component.viewModelFactory }
    )
    /**
     * Built once per fragment instance with this fragment as its callbacks, so it outlives any one
     * view; onViewCreated attaches it to each new RecyclerView, and item clicks come back to the
     * handlers below.
     */
    private val adapter = CalendarAdapter(this)

    companion object {

        /**
         * @param uri a calendar sign up uri
         * @return [CalendarFragment] with sign up uri argument
         */
        @JvmStatic
        @Keep
        fun newInstance(uri: String?): CalendarFragment {
            // The uri goes under "sign_up_uri"; a null uri is stored as null, getString later
            // returns null, and onViewCreated then skips the confirmation.
            return CalendarFragment().apply {
                arguments = Bundle().apply {
                    putString("sign_up_uri", uri)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // If the calling fragment implements CalendarDependenciesProvider then use it
        var parent = parentFragment
        // Stops at the nearest ancestor that implements the interface: with this fragment inside A
        // inside B, and only B implementing it, the loop ends at B. If no ancestor implements it,
        // parent becomes null and the activity is tried next.
        while (parent != null && parent !is CalendarDependenciesProvider) {
            parent = parent.parentFragment
        }
        val dependenciesProvider = parent as? CalendarDependenciesProvider
        // if not, then check up to the host activity
            ?: activity as? CalendarDependenciesProvider
        // Finally throw exception
            ?: throw Exception("parent doesn't implement CalendarDependenciesProvider interface")

        AnalyticsProvider.Host.instance = dependenciesProvider.calendarModuleAnalytics

        // The application context is used so that the component does not hold on to the activity.
        // Each attach replaces the component held in the holder.
        CalendarComponentFactory.create(context.applicationContext, dependenciesProvider)
            .let { CalendarComponentHolder.component = it }

        CalendarConfigurator.setLogger(dependenciesProvider.calendarModuleLogger)

        Analytics.init(context.applicationContext, dependenciesProvider.calendarModuleAnalytics)

        // This first use of viewModel runs the factoryProducer, which reads the component assigned
        // above, so this call must stay after that assignment.
        viewModel.reloadData()

        // Uses the attach context; every network change triggers another reload through the same
        // path that onResume uses.
        val observer = NetworkChangeObserver(context, object : NetworkChangeObserver.Listener {
            override fun onNetworkChanged() {
                viewModel.reloadData()
            }
        })
        this.networkObserver = observer
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.calendar_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        networkObserver = null
    }

    @Keep
    fun onMeetingFinished(meetingCode: String) {
        viewModel.setMeetingCode(meetingCode)
    }

    override fun onJoinMeetingClicked() {
        viewModel.onJoinMeeting()
    }

    override fun onEmptyActionClicked() {
        viewModel.connectCalendar()
    }

    override fun onPause() {
        super.onPause()
        networkObserver?.onPause()
    }

    override fun onResume() {
        super.onResume()
        networkObserver?.onResume()
        // Back on the Home tab the list reloads (a change made in Settings, such as a disconnected
        // calendar, shows); a reload already running is not started twice.
        viewModel.reloadData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is attached again on every new view.
        val calendarList = requireView().findViewById<RecyclerView>(R.id.calendarList)
        calendarList.adapter = adapter

        viewModel.apply {

            // Each observer is bound to viewLifecycleOwner, so it is removed when the view is
            // destroyed and registered again on the next onViewCreated without duplicates.
            isRefreshing.observe(viewLifecycleOwner, Observer { adapter.setExternalSyncing(it) })

            hasError.observe(viewLifecycleOwner, Observer { adapter.setHasError(it) })

            canStartMeeting.observe(viewLifecycleOwner, Observer { adapter.setCanConnectCalendar(it) })

            connectedState.observe(viewLifecycleOwner, Observer { adapter.setCalendarConnected(it) })

            // A null list becomes an empty one, so the adapter always receives a list.
            meetingList.observe(viewLifecycleOwner, Observer { adapter.setMeetings(it ?: emptyList()) })

            impersonatedAccount.observe(viewLifecycleOwner, Observer { adapter.setSearchQuery(it) })

            // A null id becomes "" and a null accept button becomes the system OK string. The
            // fragment is passed in; it implements DialogCallbacks, and its onDialogAction sends
            // the result to the view model.
            startMeetingEvent.observeEvent(viewLifecycleOwner) { alert ->
                context?.let { fragmentContext ->
                    ConfirmDialogFragment.newInstance(
                        context = fragmentContext,
                        id = alert.getId() ?: "",
                        message = alert.getMessage(),
                        title = alert.getTitle(),
                        positiveBtnId = alert.getAcceptButton() ?: android.R.string.ok,
                        negativeBtnId = alert.getCancelButton(),
                        dialogData = alert.getData(),
                        style = R.style.AlertDialogCustom,
                    ).setTargetAndShow(this@CalendarFragment)
                }
            }

            // When the fragment is detached, context is null and the message is dropped.
            errorMessage.observeEvent(viewLifecycleOwner) { message ->
                context?.run {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }

            // Null values are ignored. true dismisses any old dialog and shows a new one, and
            // false only dismisses. Two true values in a row still leave only one dialog on
            // screen.
            isProcessing.observe(viewLifecycleOwner, Observer { isProcessing ->
                isProcessing?.let {
                    progressDialog?.dismiss()
                    if (isProcessing) {
                        progressDialog = ProgressDialogFragment.newInstance(getString(R.string.dialog_progress_loading_text))
                            .also {
                                it.show(parentFragmentManager, "DIALOG_TAG")
                            }
                    }
                }
            })

            // The url is opened with a VIEW intent through startActivitySafely on the fragment's
            // context.
            signUpUrlEvent.observeEvent(viewLifecycleOwner) { url ->
                context?.run {
                    startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }

            // Uses the same upward search as onAttach, for CalendarEventListener, and falls back
            // to the activity. If neither implements it, the meeting url is dropped.
            joinMeetingEvent.observeEvent(viewLifecycleOwner) { meetingUrl ->
                var parent = parentFragment
                while (parent != null && parent !is CalendarEventListener) {
                    parent = parent.parentFragment
                }
                // Do nothing as there is no parent
                (parent as? CalendarEventListener ?: activity as? CalendarEventListener)
                    ?.onStartMeeting(meetingUrl)
            }

            // Same search as for joinMeetingEvent; the auth error is reported to the first
            // listener found, or to nobody.
            authorizationError.observeEvent(viewLifecycleOwner) {
                var parent = parentFragment
                while (parent != null && parent !is CalendarEventListener) {
                    parent = parent?.parentFragment
                }
                // Do nothing as there is no parent
                (parent as? CalendarEventListener ?: activity as? CalendarEventListener)
                    ?.onAuthError()
            }

            // Uri.encode keeps characters such as spaces or '#' inside the tel: uri, and the dial
            // intent is wrapped in a chooser without a title.
            pendingEvent.observeEvent(viewLifecycleOwner) { number ->
                context?.run {
                    startActivitySafely(
                        Intent.createChooser(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))), null)
                    )
                }
            }
        }

        // Reads the argument set by newInstance; it is null when newInstance received null, so the
        // block then does not run.
        arguments?.getString("sign_up_uri")?.let { signUpUri ->
            // Remove the argument so the sign up uri is handled only once
            arguments?.remove("sign_up_uri")
            Uri.parse(signUpUri).let(viewModel::confirmCalendarSignUp)
        }
    }

    /**
     * @param uri a calendar sign up uri
     */
    override fun handleUri(uri: Uri?) {
        // Takes the same view model path as the argument-based sign-up in onViewCreated, and a
        // null uri is passed on unchanged.
        viewModel.confirmCalendarSignUp(uri)
    }

    override fun onJoinClicked(scheduledMeetingData: ScheduledMeetingData) {
        // Join and enter go to different view model methods for the same meeting data.
        viewModel.onJoinScheduledMeeting(scheduledMeetingData)
    }

    override fun onEnterClicked(scheduledMeetingData: ScheduledMeetingData) {
        viewModel.onStartScheduledMeeting(scheduledMeetingData)
    }

    override fun onStartMeetingClicked() {
        viewModel.onStartMeeting()
    }

    override fun onDialogAction(dialogId: String, dialogData: Bundle) {
        viewModel.onDialogAction(dialogId, dialogData)
    }

    /**
     * Neutral, negative and dismiss results are ignored; only onDialogAction reaches the view
     * model.
     */
    override fun onDialogNeutral(dialogId: String, dialogData: Bundle) {
    }

    override fun onDialogNegative(dialogId: String, dialogData: Bundle) {
    }

    override fun onDialogDismissed(dialogId: String, dialogData: Bundle) {
    }

}
