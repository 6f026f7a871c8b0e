package app.media

/**
 * A camera as offered for choice: its device id, whether it faces front, and its label.
 */
data class CameraItem(val id: String, val isFront: Boolean, val name: String)
