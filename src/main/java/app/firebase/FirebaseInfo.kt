package app.firebase

/**
 * Firebase data structure with unknown format
 */
data class FirebaseInfo(
    val data: Map<String, Any>
)
