/*
 * Immutable snapshot of the debug overlay: enabled, opened, and its optional text.
 */
package debugoverlay

data class DebugOverlayData(
    val isEnabled: Boolean,
    val isOpened: Boolean,
    val text: String?
)
