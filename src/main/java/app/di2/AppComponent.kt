/*
 * Declares the members-injection entry points the app calls on objects it does not construct
 * itself: two services, a fragment and two view model factories.
 */
package app.di2

import app.viewmodel.AppViewModelFactory
import app.viewmodel.SettingsViewModelFactory
import net.evvotec.anymeeting.data.datasource.calls.CallConnectionService
import net.evvotec.anymeeting.ui.features.home.HomeFragment
import net.evvotec.anymeeting.ui.service.conference.ConferenceConnectionService

/**
 * The application's component: fills the fields of the objects Android creates.
 */
interface AppComponent {
    fun injectCallConnectionService(service: CallConnectionService)
    fun injectHomeFragment(fragment: HomeFragment)
    fun injectConferenceConnectionService(service: ConferenceConnectionService)
    /**
     * These two entry points take view model factories: the settings factory here, and the app
     * factory for injectMainActivity.
     */
    fun injectSettingsFragment(factory: SettingsViewModelFactory)
    fun injectMainActivity(factory: AppViewModelFactory)
}
