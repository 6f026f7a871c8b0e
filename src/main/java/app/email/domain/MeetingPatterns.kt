package app.email.domain

import net.evvotec.anymeeting.AppBuildInfo
import java.util.regex.Pattern

/** The meeting patterns under the name the home and meeting code use. */
typealias MeetingPatterns = app.util.Patterns

/** A meeting code as typed in the join form: digits, bare or in dashed groups (123-456-789). */
fun codePattern(): Pattern = Pattern.compile("\\d+(?:-\\d+)*")

/**
 * A meeting link of the meeting host, https://<host>/<code or shortcut> or
 * https://<host>/join/<code or shortcut>; the scheme may be left out.
 */
fun webUrlPattern(): Pattern = Pattern.compile(
    "(?:https?://)?${Pattern.quote(AppBuildInfo.BASE_HOST)}/(?:join/)?[\\w.-]+/?",
    Pattern.CASE_INSENSITIVE
)

/** A personal meeting room shortcut: letters, digits, dots, dashes and underscores, with a letter. */
fun shortcutPattern(): Pattern = Pattern.compile("(?=[\\w.-]*[A-Za-z])[\\w.-]+")

/** Any e-mail address. */
fun emailPattern(): Pattern = MeetingPatterns.emailPattern()
