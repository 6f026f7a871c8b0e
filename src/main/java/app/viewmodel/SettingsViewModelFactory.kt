/*
 * Builds the two view models this factory handles, MainActivityViewModel and the app.login
 * LoginViewModel. Before that, the constructor has DaggerApplicationComponent fill the lateinit
 * @Inject fields through injectSettingsFragment. Any other class falls through to
 * NewInstanceFactory's no-argument construction.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.di2.AppComponent
import app.di2.DaggerApplicationComponent
import app.domain.meeting.ProfileInteractor
import app.domain.meeting.SettingsInteractor
import app.logout.IsLoggedInUseCase
import app.login.LoginViewModel
import app.main.update.MainActivityViewModel
import app.meeting.dialogs.ActivityDataMapper
import javax.inject.Inject

class SettingsViewModelFactory(appComponent: AppComponent) : ViewModelProvider.NewInstanceFactory() {
    @Inject lateinit var isLoggedInUseCase: IsLoggedInUseCase

    @Inject lateinit var settingsInteractor: SettingsInteractor
    @Inject lateinit var profileInteractor: ProfileInteractor
    @Inject lateinit var activityDataMapper: ActivityDataMapper

    /**
     * The cast rule from AppViewModelFactory applies here too: any AppComponent that is not
     * DaggerApplicationComponent throws ClassCastException.
     */
    init {
        (appComponent as DaggerApplicationComponent).injectSettingsFragment(this)
    }

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MainActivityViewModel::class.java)) {
            return MainActivityViewModel(settingsInteractor, activityDataMapper) as T
        }
        // This LoginViewModel is built from isLoggedInUseCase alone.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            return LoginViewModel(isLoggedInUseCase) as T
        }
        return super.create(modelClass)
    }
}
