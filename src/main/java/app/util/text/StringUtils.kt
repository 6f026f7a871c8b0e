/*
 * Thin wrapper over Kotlin's String.contains using the given case mode.
 */
package app.util.text

object StringUtils {
    /** True when [text] holds [query] anywhere; an empty query matches every text. */
    fun matches(text: String, query: String, ignoreCase: Boolean): Boolean =
        text.contains(query, ignoreCase)
}
