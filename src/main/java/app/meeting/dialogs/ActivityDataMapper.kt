/*
 * Classifies incoming URIs and copies their parts into a Bundle for navigation. isAppUri requires
 * https and the configured host, both compared case-insensitively, and gates join and account
 * detection and the identifier rewrite in mapJoinData. Each put method writes a fixed set of keys
 * whose names come from string resources, so they match what the receiving screens read. Callers
 * choose which put methods to apply to a link.
 */
package app.meeting.dialogs

import android.content.Context
import android.net.Uri
import android.os.Bundle
import app.dialog.MeetingJoinData
import com.necam.mobilemeetings.R
import net.evvotec.anymeeting.AppBuildInfo

/**
 * Reads the app's links (https on the meeting host): which screen a link opens and the arguments it
 * carries, under the keys the join, login and home screens read.
 */
class ActivityDataMapper(private val context: Context) {

    /** https://<meeting host>/join/<code> or /join?meeting_code=... */
    fun isJoinUri(uri: Uri): Boolean = isAppUri(uri) && firstSegment(uri) == JOIN

    /** https://<meeting host>/login or /account links that sign a user in. */
    fun isAccountUri(uri: Uri): Boolean = isAppUri(uri) && firstSegment(uri) in ACCOUNT

    /** Single-segment paths that name pages of the web site rather than a meeting. */
    fun isReservedPath(uri: Uri): Boolean = firstSegment(uri) in RESERVED

    /** Every query parameter of the link, under its own name. */
    fun putUriParams(bundle: Bundle, uri: Uri) {
        // Query parameters exist only on hierarchical URIs; Uri.getQueryParameterNames throws
        // UnsupportedOperationException on opaque ones such as mailto:.
        if (uri.isOpaque) return
        // getQueryParameter returns the first value, so a repeated name keeps only its first
        // occurrence.
        uri.queryParameterNames.forEach { name -> uri.getQueryParameter(name)?.let { bundle.putString(name, it) } }
    }

    /** The meeting code or shortcut: the last path segment after /join, or the single segment. */
    fun putMeetingParams(bundle: Bundle, uri: Uri) {
        val segments = uri.pathSegments.orEmpty()
        // A path /join/123-456 gives 123-456, /abc gives abc, and a bare /join gives nothing; the
        // match against join here is case-sensitive.
        val code = segments.lastOrNull()?.takeIf { segments.size > 1 || it != JOIN }
        code?.let { bundle.putString(key(R.string.arg_navigation_meeting_code), it) }
    }

    fun putAutoJoin(bundle: Bundle, autoJoin: Boolean) {
        bundle.putBoolean(key(R.string.arg_navigation_auto_join), autoJoin)
    }

    /**
     * The same resource string is both the query name and the bundle key; absent parameters leave
     * the bundle untouched.
     */
    fun putUserParams(bundle: Bundle, uri: Uri) {
        listOf(R.string.arg_navigation_email, R.string.arg_navigation_name).forEach { res ->
            uri.getQueryParameter(key(res))?.let { bundle.putString(key(res), it) }
        }
    }

    /** The whole calendar link: the home screen confirms the connection with its state and code. */
    fun putCalendarParams(bundle: Bundle, uri: Uri) {
        bundle.putString(key(R.string.arg_navigation_calendar_confirm_url), uri.toString())
        // Also records the nav_home graph id, so navigation starts in the home graph.
        bundle.putInt(key(R.string.arg_navigation_graph), R.navigation.nav_home)
    }

    /** The number a dial-in link (tel:<number>, or ?tel=<number> on the meeting host) asks to call. */
    fun getErrorMessage(uri: Uri): String? = when {
        // tel:100 gives 100 (schemeSpecificPart is decoded); tel: with a blank number gives null.
        uri.scheme == "tel" -> uri.schemeSpecificPart?.takeIf { it.isNotBlank() }
        // Only links on the meeting host are read for a tel parameter, so other https sites yield
        // null.
        isAppUri(uri) -> uri.getQueryParameter("tel")?.takeIf { it.isNotBlank() }
        else -> null
    }

    /** Join data for the service: the identifier of a meeting link becomes its code or shortcut. */
    fun toMeetingJoinData(data: MeetingJoinData): MeetingJoinData = mapJoinData(data)

    fun mapJoinData(data: MeetingJoinData): MeetingJoinData {
        // Trimmed first, so pasted links with surrounding spaces still parse.
        val identifier = data.meetingIdentifier.trim()
        val uri = Uri.parse(identifier)
        val code = if (isAppUri(uri)) {
            // A path /join/123 gives 123; a path of only /join with meeting_code=42 has a single
            // join segment, so the query value 42 is used.
            uri.pathSegments.lastOrNull()?.takeIf { uri.pathSegments.size > 1 || !it.equals(JOIN, true) }
                ?: uri.getQueryParameter("meeting_code")
        } else null
        // When nothing was found, including non-link input such as 123-456, the trimmed identifier
        // is kept.
        return data.copy(meetingIdentifier = code ?: identifier)
    }

    /**
     * The null-aware equals returns false for a null scheme or host, so a bare code is never an
     * app link.
     */
    private fun isAppUri(uri: Uri): Boolean =
        uri.scheme.equals("https", true) && uri.host.equals(AppBuildInfo.BASE_HOST, true)

    /**
     * Lowercased, so /JOIN and /Login match; opaque URIs have no path and give null.
     */
    private fun firstSegment(uri: Uri): String? =
        if (uri.isOpaque) null else uri.pathSegments.firstOrNull()?.lowercase()

    private fun key(res: Int) = context.getString(res)

    private companion object {
        const val JOIN = "join"
        val ACCOUNT = setOf("login", "account")
        // RESERVED also holds join and the account names, so every join or account link is also a
        // reserved path.
        val RESERVED = setOf(JOIN, "login", "account", "signup", "start", "m", "api", "help", "privacy", "terms", "download")
    }
}
