/*
 * Contract that a hosting screen implements so the calendar module can be built without its own
 * setup. The token source is the blocking TokenRefresher, and the module receives an HTTP client
 * builder rather than a built client.
 */
package host

import app.calendar.EventSink
import app.calendar.Logger
import auth.interceptors.TokenRefresher
import net.evvotec.calendar.CalendarEnvironment
import okhttp3.OkHttpClient

/**
 * What the calendar module takes from the screen that hosts it (a parent fragment or the activity):
 * the app's HTTP setup and tokens, its logger and analytics, and the backend environment.
 */
interface CalendarDependenciesProvider {
    val okhttpClientBuilder: OkHttpClient.Builder

    val calendarTokenProvider: TokenRefresher

    val calendarModuleLogger: Logger

    val calendarModuleAnalytics: EventSink

    val calendarEnvironment: CalendarEnvironment
}
