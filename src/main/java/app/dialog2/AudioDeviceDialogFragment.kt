/*
 * Shows a single-choice alert listing the audio devices passed in arguments and reports the tapped
 * device through a callback kept in the companion object. onCreateDialog reads "devices_list" and
 * "value", builds exactly one label per device so that list indices line up, and preselects the
 * entry equal to the current device. The click handler looks the tapped index up in the same
 * devices list, invokes the callback and dismisses. The callback must be set before a tap and
 * stays set for later dialogs until it is replaced.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.necam.mobilemeetings.R
import audio.AudioDevice
import audio.AudioDeviceType

class AudioDeviceDialogFragment : DialogFragment() {

    private var selectedIndex = DEFAULT_INDEX

    private var devices: List<AudioDevice> = emptyList()

    companion object {
        const val DEFAULT_INDEX = 0
        // Static, so every instance of this dialog shares it and it outlives each one; when it is
        // null, a tap only dismisses.
        private var getSetSelectionListenerCallback: ((AudioDevice) -> Unit)? = null

        fun setSelectionListenerCallback(listener: ((AudioDevice) -> Unit)?) {
            getSetSelectionListenerCallback = listener
        }

        fun getSelectionListenerCallback(): ((AudioDevice) -> Unit)? {
            return getSetSelectionListenerCallback
        }
    }

    private val clickHandler: (DialogInterface, Int) -> Unit = { _, which ->
        selectedIndex = which
        getSelectionListenerCallback()?.invoke(devices[selectedIndex])
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val selected = arguments?.getSerializable("value") as AudioDevice?

        val deviceNames = mutableListOf<String>()
        arguments?.let {
            devices = it.getSerializable("devices_list") as ArrayList<AudioDevice>
            devices.forEachIndexed { index, device ->
                device.name?.let { name ->
                    deviceNames.add(name)
                } ?: run {
                    val id = when (device.type) {
                        AudioDeviceType.HANDSET -> R.string.dialog_switch_device_handset
                        AudioDeviceType.HEADPHONES -> R.string.dialog_switch_device_headphones
                        AudioDeviceType.BLUETOOTH -> R.string.dialog_switch_device_bluetooth
                        else -> R.string.dialog_switch_device_speaker // works also for other types
                    }
                    deviceNames.add(getString(id))
                }
                // Relies on AudioDevice equality; if no device matches, index 0 stays preselected.
                if (device == selected) {
                    selectedIndex = index
                }
            }
        }

        return AlertDialog.Builder(activity, R.style.AlertDialogCustom).apply {
            setTitle(R.string.dialog_switch_device_title)
            setSingleChoiceItems(deviceNames.toTypedArray(), selectedIndex, clickHandler)
        }.create()
    }
}
