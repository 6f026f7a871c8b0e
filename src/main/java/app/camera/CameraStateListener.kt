package app.camera

/**
 * Hears whether the camera of the outgoing video is capturing.
 */
interface CameraStateListener {
    fun setCameraActive(on: Boolean)
}
