/*
 * Builds the Dagger calendar component. The Android context, the provider's OkHttp client builder
 * and its calendar token provider are each wrapped in a holder or module object and set on the
 * builder before build is called.
 */
package app.calendar3

import android.content.Context
import host.CalendarDependenciesProvider
import app.di.context.ContextHolder
import network.modules.AuthModule
import network.modules.OkHttpBuilderHolder

object CalendarComponentFactory {
  fun create(
    context: Context,
    calendarDependenciesProvider: CalendarDependenciesProvider
  ): CalendarComponent = DaggerCalendarComponent.builder().apply {
    setContextHolder(ContextHolder(context))
    setOkHttpBuilderHolder(OkHttpBuilderHolder(calendarDependenciesProvider.okhttpClientBuilder))
    setAuthModule(AuthModule(calendarDependenciesProvider.calendarTokenProvider))
  }.build()
}
