/*
 * Builds a new CalendarDialogs from the Context given by the context provider on every get call,
 * after checking that the module reference is non-null.
 */
package app.di.context

import android.content.Context
import app.calendar.CalendarDialogs
import app.di.modules.BatchLimits
import javax.inject.Provider
import java.util.Objects

class ContextScopedProvider(private val module: BatchLimits, private val contextProvider: Provider<Context>) : Provider<CalendarDialogs> {

    override fun get(): CalendarDialogs {
        var context = contextProvider.get()
        Objects.requireNonNull(module)

        return CalendarDialogs(context)
    }
}
