package app.camera

/**
 * A camera of the device, by its Camera2 device name.
 */
data class CameraInfo(val deviceName: String, val isFront: Boolean)
