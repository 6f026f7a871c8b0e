/*
 * Implements ResourcesProvider by delegating to an Android Context.
 */
package app.util

import android.content.Context
import resources.ResourcesProvider

class ContextHelper(private val context: Context) : ResourcesProvider {
    /**
     * Without arguments the unformatted getString is used, so a literal percent sign in the text
     * stays as written.
     */
    override fun getString(resId: Int, vararg formatArgs: Any?): String =
        if (formatArgs.isEmpty()) context.getString(resId) else context.getString(resId, *formatArgs)

    /**
     * getText keeps styling spans, and toString drops them, leaving only the characters.
     */
    override fun getPlainString(resId: Int): String = context.getText(resId).toString()

    override fun getStringArray(resId: Int): Array<String> = context.resources.getStringArray(resId)
}
