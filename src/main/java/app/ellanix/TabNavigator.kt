/*
 * Runs bottom-navigation tabs, each backed by its own NavHostFragment added to one container under
 * the tag bottomNavigation#index. setup must run first: it stores the FragmentManager and view,
 * creates or reuses a host per graph, attaches the selected one, detaches the rest, maps graph ids
 * to tags, installs listeners and passes any deep link to the graphs. Selecting another tab calls
 * switchTo, which pops back to the first tab and, for other tabs, commits an attach on the back
 * stack named after the first tab's tag. A back stack listener reselects the first tab once that
 * entry is gone, and each path updates the shared selectedTag, isFirstTabSelected and
 * navController.
 */
package app.ellanix

import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.MenuItem
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.necam.mobilemeetings.R

/**
 * The order of navGraphIds sets the tabs: index 0 is the first tab, and each index becomes the tag
 * suffix.
 */
class TabNavigator(private val navGraphIds: List<Int>, private val containerId: Int) {
    /**
     * Null until setup runs; until then, methods that need it do nothing.
     */
    private var fragmentManager: FragmentManager? = null
    private var bottomNavigationView: BottomNavigationView? = null
    private var navController: NavController? = null
    /**
     * Graph id of the index 0 host, used to select the first tab again from the back stack
     * listener.
     */
    private var firstFragmentGraphId = 0
    /**
     * The back stack listener only checks for a return to the first tab while this is false.
     */
    private var isFirstTabSelected = false
    /**
     * Called with the item id on every accepted selection, before any switch and even when the tab
     * is unchanged.
     */
    var itemSelectedListener: (Int) -> Unit = {}

    /**
     * Keys are graph ids read from the inflated graphs, which the code compares with menu item
     * ids; values are host tags.
     */
    private val graphIdToTagMap = SparseArray<String>()
    private var selectedTag = ""
    private var firstFragmentTag = ""

    /**
     * Returns false when no host has the tag, but the back stack has already been popped by then.
     * Selecting the first tab needs no transaction, because the inclusive pop already restores it.
     */
    private fun switchTo(fragmentManager: FragmentManager, tag: String): Boolean {
        // Clean the whole back stack
        fragmentManager.popBackStack(firstFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        val navHostFragment = findNavHost(fragmentManager, tag) ?: return false

        // The first tab stays at the root, other tabs are put on the back stack above it
        if (firstFragmentTag != tag) {
            // Attach the selected fragment and make it the primary navigation fragment
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.attach(navHostFragment)
            fragmentTransaction.setPrimaryNavigationFragment(navHostFragment)
            for (index in 0 until graphIdToTagMap.size()) {
                graphIdToTagMap.keyAt(index)
                if (graphIdToTagMap.valueAt(index) != tag) {
                    fragmentManager.findFragmentByTag(firstFragmentTag)?.let {
                        // Keep nav state in all fragments but the selected one
                        fragmentTransaction.detach(it)
                    }
                }
            }

            // Naming the entry after the first tab lets the inclusive pop at the start of the next
            // switch, or a system back press, undo this attach.
            fragmentTransaction.addToBackStack(firstFragmentTag)
            // Reordering lets the fragment manager optimise the attach and detach operations of
            // this transaction together.
            fragmentTransaction.setReorderingAllowed(true)
            fragmentTransaction.commit()
        }

        selectedTag = tag
        isFirstTabSelected = selectedTag == firstFragmentTag
        // The back stack listener uses this controller to check for a missing destination.
        navController = navHostFragment.navController

        return true
    }


    private fun findNavHost(fragmentManager: FragmentManager, tag: String): NavHostFragment? {
        // Null when no fragment has the tag or it is not a NavHostFragment.
        return fragmentManager.findFragmentByTag(tag) as? NavHostFragment
    }

    /**
     * Reuses a host found by tag, so fragments the manager restored keep their state; otherwise it
     * creates one. Without a fragmentManager, the new host is returned without being added.
     */
    private fun getOrCreateNavHost(
        tag: String,
        graphId: Int,
        extras: Bundle?
    ): NavHostFragment {
        val existingNavHostFragment = fragmentManager?.let { fragmentManager ->
            findNavHost(fragmentManager, tag)
        }

        if (existingNavHostFragment == null) {
            var navArguments: Bundle? = null

            // A graphId of 0 sets no graph argument.
            if (graphId != 0) {
                navArguments = Bundle()
                // These are the argument keys NavHostFragment reads for its graph and its start
                // destination arguments.
                navArguments.putInt("android-support-nav:fragment:graphId", graphId)
            }

            if (extras != null) {
                if (navArguments == null) navArguments = Bundle()
                navArguments.putBundle("android-support-nav:fragment:startDestinationArgs", extras)
            }

            val navHostFragment = NavHostFragment()

            if (navArguments != null) navHostFragment.arguments = navArguments

            fragmentManager?.let {
                val fragmentTransaction = it.beginTransaction()
                fragmentTransaction.add(containerId, navHostFragment, tag)
                // commitNow creates the host at once, so setup can read navController.graph right
                // after this returns.
                fragmentTransaction.commitNow()
            }

            return navHostFragment
        }

        return existingNavHostFragment
    }

    /**
     * Clears the map each time, so a new call rebuilds it from navGraphIds. Extras only reach a
     * host created here, never a reused one.
     */
    fun setup(
        fragmentManager: FragmentManager,
        bottomNavigationView: BottomNavigationView,
        intent: Intent?,
        extras: Bundle?,
    ) {
        this.fragmentManager = fragmentManager
        this.bottomNavigationView = bottomNavigationView
        graphIdToTagMap.clear()
        firstFragmentGraphId = 0

        navGraphIds.forEachIndexed { index, id ->
            val tag = "bottomNavigation#$index"
            // Extras go only to the graph whose id matches the int stored under
            // arg_navigation_graph; every other tab gets null.
            val defaultExtras = extras?.takeIf {
                it.getInt(bottomNavigationView.context.getString(R.string.arg_navigation_graph)) == id
            }
            // Find or create the Navigation host fragment
            val navHostFragment = getOrCreateNavHost(tag, id, defaultExtras)

            // Obtain its id
            val graphId = navHostFragment.navController.graph.id

            if (index == 0) {
                // Recorded from the inflated graph, not from navGraphIds, so it matches the keys
                // of the map.
                firstFragmentGraphId = graphId
            }

            // Save to the map
            graphIdToTagMap.put(graphId, tag)

            // Attach or detach nav host fragment depending on whether it's the selected item.
            if (bottomNavigationView.selectedItemId == graphId) {
                // Remember the controller of the selected graph
                navController = navHostFragment.navController
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.attach(navHostFragment)
                // The primary navigation fragment is only set here when the selected tab is the
                // first one.
                if (index == 0) {
                    fragmentTransaction.setPrimaryNavigationFragment(navHostFragment)
                }
                fragmentTransaction.commitNow()
            } else {
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.detach(navHostFragment)
                fragmentTransaction.commitNow()
            }
        }

        // Now connect selecting the tab with swapping fragments
        selectedTag = graphIdToTagMap[bottomNavigationView.selectedItemId]
        firstFragmentTag = graphIdToTagMap[firstFragmentGraphId]
        isFirstTabSelected = selectedTag == firstFragmentTag
        // Listeners are installed only after the map and tags are complete.
        bottomNavigationView.setOnItemSelectedListener(ItemSelectListener())
        bottomNavigationView.setOnItemReselectedListener(ItemReselectListener())

        // Handle deep link
        if (intent != null) {
            // Each graph's controller is offered the intent. A graph that handles it selects its
            // tab, which runs ItemSelectListener; if several match, the last one decides the
            // selection.
            navGraphIds.forEachIndexed { index, id ->
                val tag = "bottomNavigation#$index"
                // Find or create the Navigation host fragment
                val navHostFragment = getOrCreateNavHost(tag, id, null)
                if (navHostFragment.navController.handleDeepLink(intent)) {
                    if (this.bottomNavigationView?.selectedItemId != navHostFragment.navController.graph.id) {
                        this.bottomNavigationView?.selectedItemId = navHostFragment.navController.graph.id
                    }
                }
            }
        }

        // Handle the system back button
        fragmentManager.addOnBackStackChangedListener(BackStackListener())
    }

    fun syncSelection() {
        // Switches to the host that matches the view's current item when it differs from
        // selectedTag. It does nothing while state is saved, because no transaction may be
        // committed then.
        bottomNavigationView?.let { navigationView ->
            val tag = graphIdToTagMap[navigationView.selectedItemId]
            if (tag != null && tag != selectedTag) {
                fragmentManager?.takeIf { !it.isStateSaved }?.let {
                    switchTo(it, tag)
                }
            }
        }
    }

    private inner class BackStackListener : FragmentManager.OnBackStackChangedListener {

        override fun onBackStackChanged() {
            // Example: on the second tab the stack holds one entry named bottomNavigation#0; back
            // pops it, none matches, so the first item is selected and the switch runs through
            // ItemSelectListener.
            if (!isFirstTabSelected) {
                // Select the first tab again once its entry is no longer on the back stack
                val shouldSwitchToFirstTab =
                    fragmentManager?.let { fragmentManager ->
                        (0 until fragmentManager.backStackEntryCount)
                            .asSequence()
                            .map {
                                fragmentManager.getBackStackEntryAt(it)
                            }
                            .none {
                                it.name == firstFragmentTag
                            }
                    } ?: false

                if (shouldSwitchToFirstTab) {
                    bottomNavigationView?.selectedItemId = firstFragmentGraphId
                }
            }

            // Navigate to the graph again when the controller has no current destination
            navController?.takeIf { it.currentDestination == null }?.let { controller ->
                controller.navigate(controller.graph.id, null, null, null)
            }
        }
    }

    private inner class ItemSelectListener : NavigationBarView.OnItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            val manager = fragmentManager
            // Rejecting the selection while state is saved keeps the view from showing a tab that
            // could not be switched to.
            if (manager == null || manager.isStateSaved) {
                return false
            }

            itemSelectedListener(item.itemId)

            val tag = graphIdToTagMap[item.itemId]
            if (selectedTag != tag) {
                fragmentManager?.let {
                    // The view shows the new item only if switchTo succeeded.
                    return switchTo(it, tag)
                }
            }
            // Selecting the tab already shown changes nothing.
            return false
        }
    }

    private inner class ItemReselectListener : NavigationBarView.OnItemReselectedListener {
        override fun onNavigationItemReselected(item: MenuItem) {
            // Reselecting a tab pops its controller back to the start destination and keeps that
            // destination.
            val tag = graphIdToTagMap[item.itemId]
            fragmentManager?.let {
                val navHostFragment = findNavHost(it, tag)
                navHostFragment?.let { navHost ->
                    navHost.navController.let { controller ->
                        controller.popBackStack(controller.graph.startDestination, false)
                    }
                }
            }
        }
    }
}
