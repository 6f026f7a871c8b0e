package app.settings.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.domain.meeting.MeetingInteractor
import app.domain.meeting.SettingsInteractor
import app.util.event.Event
import net.evvotec.anymeeting.AppBuildInfo

internal class RalvoTorViewModel(
    private val settingsInteractor: SettingsInteractor,
    private val meetingInteractor: MeetingInteractor
) : ViewModel() {

    /**
     * Wrapping the result in Event lets each observer handle one emission once, even after a
     * configuration change.
     */
    val resultLiveData = MutableLiveData<Event<Boolean>>()

    fun getAnalytics() = AppBuildInfo.AnalyticsHolder.getAnalytics()

    fun getSelectedTab() = settingsInteractor.getSelectedTab()

    fun isFeatureEnabled() = settingsInteractor.isFeatureEnabled()

    /**
     * The tab index goes to both interactors in this order, so settings and meeting state stay on
     * the same tab.
     */
    fun selectTab(tab: Int) {
        settingsInteractor.selectTab(tab)
        meetingInteractor.selectTab(tab)
    }

    /**
     * Switches to the environment at [index] of [AppBuildInfo.Analytics] and asks for the screen to be
     * recreated; an index outside the list changes nothing.
     */
    fun setCurrentEnvironment(index: Int) {
        AppBuildInfo.Analytics.values().getOrNull(index)?.let {
            AppBuildInfo.AnalyticsHolder.setEnvironment(it)
            resultLiveData.value = Event(true)
        }
    }

    fun setAutoJoinEnabled(enabled: Boolean) {
        settingsInteractor.setAutoJoinEnabled(enabled)
    }
}
