/*
 * Immutable user record: name, email and the two flags are non-null, while guid, the numbers, the
 * PIN and the URL fields may be null.
 */
package user

data class UserInfo(
    val guid: String?,
    val name: String,
    val email: String,
    val numberFree: String?,
    val numberToll: String?,
    val presenterPIN: String?,
    val shortcutURL: String?,
    val imageURL: String?,
    val meetingUrl: String?,
    val isSfuUser: Boolean,
    val hasCalendarIntegration: Boolean,
)
