/*
 * Merges seven boolean LiveData sources into one IntArray of view ids to show. Each source's
 * callback either stores a flag or edits the visibleIds set, then republishes the whole set. The
 * host, lock and lock-enabled sources all go through updateLockState, which decides whether the
 * lock icon shows for good, for two seconds, or not at all. While connecting, an empty array is
 * published instead, but visibleIds keeps its contents and reappears once connecting ends.
 */
package app.meeting.observers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import app.meeting.rtc.RemoteConfig
import app.util.event.isTrue
import com.necam.mobilemeetings.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Manages meeting option state and publishes the ids of the visible option views
 */
class MeetingOptionsMediator(
    private val scope: CoroutineScope,
    connectingVisibility: LiveData<Boolean>,
    recording: LiveData<Boolean>,
    hostStatus: LiveData<Boolean>,
    lock: LiveData<Boolean>,
    lockEnabled: LiveData<Boolean>,
    isEndToEndEncryptionEnabled: LiveData<Boolean>,
    isScreenShareVisible: LiveData<Boolean>
) : MediatorLiveData<IntArray>() {

    /**
     * Read once at construction so publishes before the connecting source first fires already
     * respect it.
     */
    private var isConnecting = connectingVisibility.isTrue()
    /**
     * gridOptions is never removed, so every non-connecting publish includes it.
     */
    private val visibleIds = mutableSetOf(R.id.gridOptions)
    private var lockJob: Job? = null
    private var isHost = false
    /**
     * Defaults to true, so a locked non-host gets only the timed lock icon until lockEnabled
     * reports otherwise.
     */
    private var isLockEnabled = true
    private var isLocked = false

    init {
        addSource(hostStatus) { onHostChanged(it) }
        addSource(lock) { onLockChanged(it) }
        addSource(lockEnabled) { onLockEnabledChanged(it) }
        addSource(connectingVisibility) { onConnectingChanged(it) }
        addSource(recording) { onRecordingAnimationChanged(it) }
        addSource(isEndToEndEncryptionEnabled) { onEncryptionChanged(it) }
        addSource(isScreenShareVisible) { onAnnotationToolChanged(it) }
    }

    private fun onHostChanged(value: Boolean?) {
        isHost = value ?: false
        updateLockState()
    }

    private fun onConnectingChanged(value: Boolean) {
        isConnecting = value
        publishVisibleIds()
    }

    private fun onEncryptionChanged(isEncrypted: Boolean?) {
        if (isEncrypted == true) {
            visibleIds.add(R.id.e2eeIcon)
        } else {
            visibleIds.remove(R.id.e2eeIcon)
        }
        publishVisibleIds()
    }

    private fun onAnnotationToolChanged(isAnnotate: Boolean) {
        // The annotation button needs both the screen-share source and the remote config flag;
        // either being false removes it.
        if (isAnnotate && RemoteConfig.getBoolean("isAnnotationToolEnabled")) {
            visibleIds.add(R.id.annotationButton)
        } else {
            visibleIds.remove(R.id.annotationButton)
        }
        publishVisibleIds()
    }

    private fun onLockChanged(value: Boolean) {
        isLocked = value
        updateLockState()
    }

    private fun onRecordingAnimationChanged(isRecording: Boolean?) {
        if (isRecording == true) {
            visibleIds.add(R.id.recordingAnimationView)
        } else {
            visibleIds.remove(R.id.recordingAnimationView)
        }
        publishVisibleIds()
    }

    private fun onLockEnabledChanged(value: Boolean) {
        isLockEnabled = value
        updateLockState()
    }

    private fun publishVisibleIds() {
        // Do not show options while we are connecting or reconnecting
        value = if (isConnecting) {
            IntArray(0)
        } else {
            visibleIds.toIntArray()
        }
    }

    /**
     * Show the lock icon while the meeting is locked. For a non-host with lock enabled,
     * the lock icon is hidden again after 2 seconds.
     */
    private fun updateLockState() {
        if (isLocked) {
            // Cancelling the timer stops a pending two-second removal from hiding an icon that
            // must now stay.
            if (isHost || !isLockEnabled) {
                lockJob?.cancel()
                visibleIds.add(R.id.lock)
                publishVisibleIds()
            } else {
                // A running timer is not restarted, so repeated updates do not extend the window:
                // if the lock turns on at 0s and host status fires at 1s, the icon still
                // disappears at 2s.
                if (lockJob?.isActive != true) {
                    visibleIds.add(R.id.lock)
                    publishVisibleIds()
                    lockJob = scope.launch {
                        // The icon was added just before this timer started and is removed after
                        // 2 seconds.
                        delay(2_000)
                        visibleIds.remove(R.id.lock)
                        publishVisibleIds()
                    }
                }
            }
        } else {
            // Any running timer is left alone; its later remove finds nothing to drop and only
            // republishes.
            visibleIds.remove(R.id.lock)
            publishVisibleIds()
        }
    }
}
