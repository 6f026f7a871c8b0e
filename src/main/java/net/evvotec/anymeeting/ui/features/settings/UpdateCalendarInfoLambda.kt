/*
 * Refreshes the calendar status from the profile interactor, raising the loading flag only while
 * no status is held yet.
 */
package net.evvotec.anymeeting.ui.features.settings

import app.settings.ui2.SettingsViewModel

internal suspend fun updateCalendarInfo(viewModel: SettingsViewModel) {
    viewModel.loading.postValue(viewModel.calendarLiveData.value == null)
    viewModel.calendarLiveData.postValue(viewModel.profileInteractor.getUserCalendarStatus())
    viewModel.loading.postValue(false)
}
