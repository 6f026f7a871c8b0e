/*
 * Drives the bandwidth settings screen. Each show method posts a chooser event with a tag, a
 * title, the quality labels and the stored quality's ordinal as the preselection. The dialog
 * reports the pick back through onItemSelected, which maps the index to a VideoQuality, stores it,
 * updates the matching comment LiveData and logs an analytics event. loadComments fills both
 * comments from the stored settings.
 */
package bandwidth.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import analytics.Analytics
import com.necam.mobilemeetings.R
import app.dialog.ChooserMessage
import app.util.event.Event
import app.util.event.setEvent
import app.domain.meeting.SettingsInteractor
import app.meeting.dialogs.MeetingDialogMapper
import app.meeting.model.VideoQuality
import net.evvotec.anymeeting.ui.common.widgets.dialogs.SingleChoiceDialogFragment

class BandwidthSettingsViewModel(
        private val settingsInteractor: SettingsInteractor,
        private val dataMapper: MeetingDialogMapper
): ViewModel(), SingleChoiceDialogFragment.OnItemSelectedListener {

    val options = MutableLiveData<Event<ChooserMessage>>()
    val wifiComment = MutableLiveData<String>()
    val cellularComment = MutableLiveData<String>()

    fun showCellularChooser() {
        // The preselected index is the enum ordinal, so qualityOptionList must list its labels in
        // VideoQuality declaration order for the right row to be checked.
        options.setEvent(ChooserMessage(
                "dialog_cellular_chooser",
                R.string.settings_bandwidth_quality_cellular,
                null,
                dataMapper.qualityOptionList(),
                settingsInteractor.getVideoQuality().ordinal))
    }

    fun showWifiChooser() {
        options.setEvent(ChooserMessage(
                "dialog_wifi_chooser",
                R.string.settings_bandwidth_quality_wifi,
                null,
                dataMapper.qualityOptionList(),
                settingsInteractor.getPreferredVideoQuality().ordinal))
    }

    fun loadComments() {
        val wifi = dataMapper.qualityName(settingsInteractor.getPreferredVideoQuality())
        val cellular = dataMapper.qualityName(settingsInteractor.getVideoQuality())
        // postValue lets this run off the main thread; observers receive the value later on the
        // main thread, and only the last of several quick posts is delivered.
        wifiComment.postValue(wifi)
        cellularComment.postValue(cellular)
    }

    override fun onItemSelected(s: String?, item: SingleChoiceDialogFragment.Item?) {
        // A null item falls back to index 0, the first VideoQuality constant, and an index past
        // the enum's size throws.
        var pos = 0
        if (item != null) {
            pos = item.index
        }
        val videoQuality = VideoQuality.values()[pos]
        val qualityComment = dataMapper.qualityName(videoQuality)
        // The tag set by showWifiChooser or showCellularChooser picks the branch; any other tag
        // stores and logs nothing.
        when (s) {
            "dialog_wifi_chooser" -> {
                settingsInteractor.setVideoQuality(videoQuality)
                wifiComment.postValue(qualityComment)
                Analytics.logEvent("setting_change") {
                    putString("type", "wifi quality")
                    putString("value_string", videoQuality.name.lowercase())
                }
            }
            "dialog_cellular_chooser" -> {
                settingsInteractor.setPreferredVideoQuality(videoQuality)
                cellularComment.postValue(qualityComment)
                Analytics.logEvent("setting_change") {
                    putString("type", "cellular quality")
                    putString("value_string", videoQuality.name.lowercase())
                }
            }
        }
    }
}
