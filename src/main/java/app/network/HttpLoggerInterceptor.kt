/*
 * Implements OkHttp's logging Logger. Each message is split into lines, any line matching
 * authPattern is replaced by "auth_content", and the joined result is trimmed and logged under the
 * "API client" tag.
 */
package app.network

import app.logging.LogManager
import okhttp3.logging.HttpLoggingInterceptor

class HttpLoggerInterceptor : HttpLoggingInterceptor.Logger {

    private val logger = LogManager.getLogger("HttpLoggerInterceptorImpl", "API client")
    /**
     * With .* on both sides and DOT_MATCHES_ALL, a marker anywhere in a line matches;
     * "Authorization: Bearer x" becomes auth_content.
     */
    private val authPattern = """.*(_token|accessToken=|code=|Authorization:|Password=|"token"|"ipsToken").*""".toRegex(RegexOption.DOT_MATCHES_ALL)

    override fun log(message: String) {
        // Lines carrying tokens, codes or credentials are replaced by a placeholder
        val logMessage = buildString {
            message.lines().forEach { l ->
                authPattern.find(l)?.groups?.get(1)?.let { _ ->
                    append("auth_content")
                    appendLine()
                } ?: appendLine(l)
            }
        }
        // trim removes the newline appended after the last line.
        logger.log(logMessage.trim())
    }
}
