package app.meeting.observers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.model2.VideoData
import app.util.observer.ObserverDispatcher

/**
 * Starts as false and is updated from the video out data.
 */
class VideoOutAvailableMediator(
    videoOutData: LiveData<VideoData?>,
) : MediatorLiveData<Boolean>() {

    init {
        //FALSE as default
        value = false
        // Until videoOutData emits, observers see false rather than no value.
        addSource(videoOutData, ObserverDispatcher(this))
    }
}
