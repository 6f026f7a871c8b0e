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

    fun getSelectedTab() = settingsInteractor.getCameraIndex()

    fun isFeatureEnabled() = settingsInteractor.isNoiseSuppressionEnabled()

    /**
     * The tab index goes to both interactors in this order, so settings and meeting state stay on
     * the same tab.
     */
    fun selectTab(tab: Int) {
        settingsInteractor.setCameraIndex(tab)
        meetingInteractor.onForegroundLayoutChange(tab)
    }

    /**
     * Switches to the environment at [index] of [AppBuildInfo.Analytics], stored for the next start,
     * and asks for the screen to be recreated; an index outside the list changes nothing.
     */
    fun setCurrentEnvironment(index: Int) {
        AppBuildInfo.Analytics.values().getOrNull(index)?.let {
            settingsInteractor.setVolumeLevel(index)
            AppBuildInfo.AnalyticsHolder.setEnvironment(it)
            resultLiveData.value = Event(true)
        }
    }

    fun setAutoJoinEnabled(enabled: Boolean) {
        settingsInteractor.setNoiseSuppressionEnabled(enabled)
    }
}
