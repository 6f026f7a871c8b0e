/*
 * Hosts a bottom-navigation screen with two tabs, each tied to its own navigation graph inside one
 * shared nav host container. When the view is created, the tab navigator is wired to the child
 * fragment manager and the bottom bar, and it receives the activity intent and the fragment
 * arguments. It is synced again after view state restore.
 */
package net.evvotec.anymeeting.ui.features.main

import analytics.Analytics
import android.os.Bundle
import android.view.View
import bundle.BaseFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.necam.mobilemeetings.R
import app.ellanix.TabNavigator

class MainContentFragment : BaseFragment(R.layout.fragment_main_content) {

    private val tabIds = listOf(
        R.navigation.nav_home,
        R.navigation.nav_settings
    )

    private val tabNavigator = TabNavigator(tabIds, R.id.tabsNavHostFragment)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bottomNavigation = requireView().findViewById<BottomNavigationView>(R.id.bottomNavigation)
        tabNavigator.setup(childFragmentManager, bottomNavigation, activity?.intent, arguments)

        // Only the two known tab ids log an analytics event, and any other id is ignored.
        tabNavigator.itemSelectedListener = { id ->
            when (id) {
                R.id.nav_home ->
                    Analytics.logEvent("Select Home tab")

                R.id.nav_settings ->
                    Analytics.logEvent("Select Settings tab")
            }
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // This runs after super, so the bar's restored view state is already in place when the
        // navigator syncs.
        tabNavigator.syncSelection()
    }
}
