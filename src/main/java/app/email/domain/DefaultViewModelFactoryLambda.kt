/*
 * Producer that returns a new SettingsViewModelFactory, built from MeetingApp.appComponent(), on
 * each invoke.
 */
package app.email.domain

import androidx.lifecycle.ViewModelProvider
import app.viewmodel.SettingsViewModelFactory
import net.evvotec.anymeeting.MeetingApp

object DefaultViewModelFactoryLambda : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return SettingsViewModelFactory(MeetingApp.appComponent())
    }
}
