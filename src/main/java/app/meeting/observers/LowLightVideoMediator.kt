/*
 * Turns brightness readings and video state into a one-shot low-light Event, where low light means
 * brightness at most 20 with video not disabled. The change callbacks and setBrightness each store
 * their input and re-evaluate. Nothing is posted while there is neither an enabled incoming video
 * nor an outgoing one.
 */
package app.meeting.observers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.model2.VideoData
import app.util.event.Event
import app.util.event.postEvent

class LowLightVideoMediator(
    videoInData: LiveData<Collection<VideoData>>,
    videoOutData: LiveData<VideoData?>,
    isVideoDisabled: LiveData<Boolean>
) : MediatorLiveData<Event<Boolean>>() {
    companion object {
        // source kinds passed to TalkerObserver
        private const val VIDEO_IN = 0
        private const val VIDEO_OUT = 1
        private const val IS_VIDEO_DISABLED = 2
    }

    init {
        publishLowLightState()
        addSource(videoInData, TalkerObserver(this, VIDEO_IN))
        addSource(videoOutData, TalkerObserver(this, VIDEO_OUT))
        addSource(isVideoDisabled, TalkerObserver(this, IS_VIDEO_DISABLED))
    }

    /**
     * Starts at 100, above the 20 threshold, so low light is off until a reading arrives.
     */
    private var brightness: Float = 100.0f
    private var isVideoDisabled = false
    private var hasActiveVideoIn = false
    private var hasVideoOut = false

    fun onVideoOutChanged(newValue: VideoData?) {
        hasVideoOut = newValue != null
        publishLowLightState()
    }

    fun onVideoInChanged(newValue: Collection<VideoData>) {
        // An empty collection, or one with no enabled entry, counts as no incoming video.
        hasActiveVideoIn = newValue.any { it.isEnabled }
        publishLowLightState()
    }

    fun onVideoDisabledChanged(newValue: Boolean) {
        isVideoDisabled = newValue
        publishLowLightState()
    }

    fun setBrightness(brightness: Float) {
        this.brightness = brightness
        publishLowLightState()
    }

    private fun publishLowLightState() {
        // Publishes only while some video is present, and only when the state changes
        if (hasActiveVideoIn || hasVideoOut) {
            val isLowLightEnabled = brightness <= 20.0f && !isVideoDisabled
            // Example: brightness 15, video not disabled and a previous event of false or none
            // yields a new true event; a second reading of 10 then posts nothing.
            if (value?.content != isLowLightEnabled) {
                postEvent(isLowLightEnabled)
            }
        }
    }
}
