/*
 * Chooses the first screen based on login state. If the user is logged in, it navigates straight
 * to the main content and creates no view. Otherwise it asks the activity-wide view model to go to
 * login and builds the start layout. It also adds a settings menu item and gives the start and
 * join buttons their click listeners. Analytics record whether the user is authenticated, each
 * screen visit and each settings tap.
 */
package net.evvotec.anymeeting.ui.features.start

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import analytics.Analytics
import bundle.BaseFragment
import com.necam.mobilemeetings.R
import app.email.domain.AppViewModelFactoryLambda
import app.email.domain.DefaultViewModelFactoryLambda
import app.email.domain.navigateFromFragment
import app.main.update.MainActivityViewModel
import start.LoginStateViewModel
import start.StartClickListener

class StartFragment : BaseFragment(R.layout.fragment_start, showTitle = false) {
    private val startViewModel: LoginStateViewModel by viewModels(factoryProducer = AppViewModelFactoryLambda.secondaryFactory)
    private val sharedViewModel: MainActivityViewModel by activityViewModels(factoryProducer = DefaultViewModelFactoryLambda)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the framework never calls onCreateOptionsMenu, so the settings item
        // would not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.settings, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The authentication flag is reported before the branch, so analytics get it on both the
        // logged-in and logged-out paths.
        Analytics.setAuthenticated(startViewModel.isLoggedIn())
        if (startViewModel.isLoggedIn()) {
            navigateFromFragment(R.id.action_to_mainContentFragment)
            // Returning null means the fragment has no view, so the framework skips onViewCreated
            // and the button lookups below never run on this path.
            return null
        } else {
            // Logged-out path: the shared activity view model is asked to route to login, and the
            // user is marked as not an intermedia user.
            sharedViewModel.requestNavigateToLogin()
            Analytics.setIntermediaUser(false)
        }
        // Only the logged-out path reaches this line; BaseFragment, constructed with the start
        // layout, supplies the view.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.settings_item -> {
                navigateFromFragment(R.id.action_to_nav_settings)
                Analytics.logEvent("Mobile App - Start screen - Tap Settings")
                // Returning true consumes the tap; any other item goes to the superclass.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        Analytics.logScreenChange(this, "start_screen")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView is the same view passed in; it is non-null here because onCreateView
        // returned one.
        requireView().findViewById<Button>(R.id.startBtn).apply {
            // Both buttons share StartClickListener, and the second argument tells them apart: 0
            // for the start button and 1 for the join button.
            setOnClickListener(
                StartClickListener(
                    this@StartFragment,
                    0
                )
            )
        }
        requireView().findViewById<Button>(R.id.joinBtn).apply {
            setOnClickListener(
                StartClickListener(
                    this@StartFragment,
                    1
                )
            )
        }
    }
}
