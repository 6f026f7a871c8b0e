/*
 * Mirrors the device volume into the meeting's muted state. While registered, any change under the
 * system settings content tree triggers syncVolume, which reads the volume of the stream chosen
 * for the current speaker type and reports muted when it is at or below that stream's minimum.
 */
package app.service.notifications

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.provider.Settings
import audio.AudioDeviceType
import app.domain.meeting.MeetingInteractor
import app.logging.LogManager

class VolumeChangeObserver(
    private val context: Context,
    private val meetingInteractor: MeetingInteractor,
) {
    private val logger = LogManager.getLogger("VolumeChangeObserver", "UI")
    private var observer: VolumeContentObserver? = null
    private val audioManager: AudioManager? =
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    fun syncVolume() {
        // A null speaker status falls through to the voice-call stream.
        val audioDevice = meetingInteractor.speakerStatus.value
        val stream =
            when (audioDevice?.type) {
                // Bluetooth SCO stream
                AudioDeviceType.BLUETOOTH -> 6
                else -> AudioManager.STREAM_VOICE_CALL
            }
        val changedVolume = audioManager?.getStreamVolume(stream)
        logger.info("Changed volume=$changedVolume, stream=$stream")
        // Without an audio manager nothing is reported. Example: a volume of 1 with a minimum of 1
        // gives muted true, while a volume of 2 gives false.
        changedVolume?.let { volume ->
            // The Bluetooth SCO stream and older platforms fall back to a minimum of 1
            val minVolume = audioManager.takeIf { stream != 6 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P }
                ?.let {
                    it.getStreamMinVolume(stream)
                } ?: 1
            meetingInteractor.setVolumeMuted(volume <= minVolume)
        }
    }

    fun register() {
        // Registers only when no observer is held, so repeated calls add no second observer.
        observer
            ?: VolumeContentObserver()
                .also {
                    context.contentResolver.registerContentObserver(
                        Settings.System.CONTENT_URI,
                        true,
                        it,
                    )
                }
                .also { observer = it }
    }

    fun unregister() {
        observer?.let {
            context.contentResolver.unregisterContentObserver(it)
        }
        observer = null
    }

    /**
     * Handler() binds to the calling thread's Looper, so the observer must be created on a thread
     * that has one, and callbacks run there.
     */
    private inner class VolumeContentObserver : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            syncVolume()
        }
    }
}
