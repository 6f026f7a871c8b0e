/*
 * Supplies a ViewModelProvider.Factory on demand. Kind 0 builds a SettingsViewModelFactory and any
 * other kind an AppViewModelFactory, both from MeetingApp.appComponent().
 */
package app.email.domain

import androidx.lifecycle.ViewModelProvider
import app.viewmodel.AppViewModelFactory
import app.viewmodel.SettingsViewModelFactory
import net.evvotec.anymeeting.MeetingApp

class AppViewModelFactoryLambda(
    private val kind: Int,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // A new factory is created on every invoke; nothing is cached.
        return when (kind) {
            0 -> SettingsViewModelFactory(MeetingApp.appComponent())
            else -> AppViewModelFactory(MeetingApp.appComponent())
        }
    }

    companion object {
        val primaryFactory: () -> ViewModelProvider.Factory = AppViewModelFactoryLambda(0)
        val secondaryFactory: () -> ViewModelProvider.Factory = AppViewModelFactoryLambda(1)
    }
}
