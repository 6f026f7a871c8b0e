package app.meeting.model

/**
 * Wraps an untyped map from string keys to arbitrary values; it declares no Gson key mapping.
 */
data class FirebaseInfo (
    val data: Map<String, Any>,
)
