/*
 * Holds one Android Context, exposed read-only through the context property.
 */
package app.di.context

import android.content.Context

class ContextHolder(val context: Context) {
}
