package app.util

import net.evvotec.anymeeting.AppBuildInfo
import java.util.regex.Pattern

/**
 * The app's text patterns: meeting codes and links, e-mail addresses. The host and domain come from
 * [AppBuildInfo] at call time, so they follow an environment switch.
 */
object Patterns {

    /**
     * A meeting code (digits, bare or in dashed groups as the join form formats it), bare or as a
     * meeting link of the meeting host (https://<host>/<code> or https://<host>/join/<code>);
     * group 1 is the code.
     */
    @JvmStatic
    fun meetingCodePattern(): Pattern = Pattern.compile(
        "(?:(?:https?://)?${Pattern.quote(AppBuildInfo.BASE_HOST)}/(?:join/)?)?(\\d+(?:-\\d+)*)/?",
        Pattern.CASE_INSENSITIVE
    )

    /** An e-mail address of the build's own domain or one of its subdomains (an internal user). */
    @JvmStatic
    fun companyEmailPattern(): Pattern = Pattern.compile(
        "[^@\\s]+@(?:[a-z0-9-]+\\.)*${Pattern.quote(AppBuildInfo.domain())}",
        Pattern.CASE_INSENSITIVE
    )

    /** Any e-mail address, as Android checks them. */
    @JvmStatic
    fun emailPattern(): Pattern = android.util.Patterns.EMAIL_ADDRESS
}
