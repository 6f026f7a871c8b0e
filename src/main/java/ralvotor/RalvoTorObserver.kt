/*
 * Applies LiveData values to the meeting settings screen, choosing by type which view to change
 * and how to cast the untyped value. Booleans show or hide controls or set switch and lock states.
 * Strings fill comment and info labels. Integers set the microphone slider or choose drawable
 * resources for the recording and encryption buttons. Codes 9 and 10 hand the value to fragment
 * methods, and any code not listed toggles the noise cancellation row.
 */
package ralvotor

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.material.slider.Slider
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.ui.features.meeting.settings.RalvoTorFragment

// type selects which part of the settings screen the observed value updates
class RalvoTorObserver(val fragment: RalvoTorFragment, val type: Int): Observer<Any?> {
    override fun onChanged(source: Any?) {
        when(type){
            0 -> {
                fragment.run { view!!.findViewById<View>(R.id.btnE2EE).visibility = if (source as Boolean) View.VISIBLE else View.GONE }
            }
            1 -> {
                // Unlike most boolean branches, this one accepts null and treats it as not
                // selected.
                fragment.run { view!!.findViewById<ImageView>(R.id.btnLock).isSelected = (source as Boolean?) ?: false }
            }
            2 -> {
                fragment.run { view!!.findViewById<SwitchCompat>(R.id.backgroundBlur).isChecked = source as Boolean }
            }
            3 -> {
                fragment.run { view!!.findViewById<SwitchCompat>(R.id.muteAudioPrompt).isChecked = source as Boolean }
            }
            4 -> {
                // A null string sets the label text to null, leaving it empty.
                fragment.run { view!!.findViewById<TextView>(R.id.videoQualityComment).apply { text = source as String? } }
            }
            5 -> {
                // clamp the volume to the slider's range
                fragment.run { view!!.findViewById<Slider>(R.id.micVolumeSlider).value = (source as Int).toFloat().coerceAtMost(view!!.findViewById<Slider>(R.id.micVolumeSlider).valueTo).coerceAtLeast(view!!.findViewById<Slider>(R.id.micVolumeSlider).valueFrom) }
            }
            6 -> {
                fragment.run { view!!.findViewById<TextView>(R.id.videoCodecComment).apply { text = source as String? } }
            }
            7 -> {
                fragment.run { view!!.findViewById<View>(R.id.muteAll).visibility = if (source as Boolean) View.VISIBLE else View.GONE }
            }
            8 -> {
                fragment.run { view!!.findViewById<TextView>(R.id.noiseCancellationComment).apply { text = source as String? } }
            }
            9 -> {
                // Limit and title updates go to fragment methods rather than to a single view,
                // with null passed through unchanged.
                fragment.onLimitReached(source as Boolean?)
            }
            10 -> {
                fragment.updateInfoTitle(source as String?)
            }
            11 -> {
                fragment.run { view!!.findViewById<TextView>(R.id.infoHost).apply { text = source as String? } }
            }
            12 -> {
                fragment.run { view!!.findViewById<TextView>(R.id.infoMeetingUrl).apply { text = source as String? } }
            }
            13 -> {
                // The value is a drawable resource id. The safe call skips the update when the
                // fragment has no view, where the !! branches would throw.
                fragment.run { view?.findViewById<ImageView>(R.id.btnRecording)?.let { imageView -> imageView.setImageDrawable(ContextCompat.getDrawable(imageView.context, source as Int)) } }
            }
            14 -> {
                fragment.run { view!!.findViewById<View>(R.id.btnRecording).visibility = if (source as Boolean) View.VISIBLE else View.GONE }
            }
            15 -> {
                // Uses the same resource-id handling as the recording button, applied to the
                // encryption button.
                fragment.run { view?.findViewById<ImageView>(R.id.btnE2EE)?.let { imageView -> imageView.setImageDrawable(ContextCompat.getDrawable(imageView.context, source as Int)) } }
            }
            16 -> {
                fragment.run { view!!.findViewById<View>(R.id.e2eRestrictionsLabel).visibility = if (source as Boolean) View.VISIBLE else View.GONE }
            }
            else -> {
                fragment.run { view!!.findViewById<View>(R.id.noiseCancellation).visibility = if (source as Boolean) View.VISIBLE else View.GONE }
            }
        }
    }
}
