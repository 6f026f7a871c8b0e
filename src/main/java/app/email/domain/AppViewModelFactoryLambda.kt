package app.email.domain

import app.viewmodel.AppViewModelFactory
import app.viewmodel.SettingsViewModelFactory
import net.evvotec.anymeeting.MeetingApp

/**
 * Kind 0 builds a settings factory, any other kind the general app factory; each call creates a
 * new instance.
 */
class AppViewModelFactoryLambda(
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> SettingsViewModelFactory(MeetingApp.a())
            else -> AppViewModelFactory(MeetingApp.a())
        }
    }

    companion object {
        /**
         * Shared instances so callers reuse one lambda per kind rather than allocating new ones.
         */
        val primaryFactory: () -> Any = AppViewModelFactoryLambda(0)
        val secondaryFactory: () -> Any = AppViewModelFactoryLambda(1)
    }
}
