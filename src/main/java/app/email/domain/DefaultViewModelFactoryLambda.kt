package app.email.domain

import app.viewmodel.SettingsViewModelFactory
import net.evvotec.anymeeting.MeetingApp

/**
 * Same result as the kind 0 factory lambda, available as a singleton.
 */
object DefaultViewModelFactoryLambda : () -> Any {
    override fun invoke(): Any {
        return SettingsViewModelFactory(MeetingApp.a())
    }
}
