/*
 * Wraps the Application as the Context source and, when constructed, applies a saved debug
 * analytics environment.
 */
package app.di3

import android.app.Application
import android.content.Context
import net.evvotec.anymeeting.AppBuildInfo

class AppModule(private val app: Application) {

    init {
        val debugPrefs = app.getSharedPreferences("PREF_DEBUG", Context.MODE_PRIVATE)
        val environmentId = debugPrefs.getInt("ENVIRONMENT_CONFIG", -1)

        // An unset key reads as -1 and is ignored, and an index past the enum's end is also
        // skipped.
        if (environmentId >= 0 && environmentId < AppBuildInfo.Analytics.values().size) {
            AppBuildInfo.AnalyticsHolder.setEnvironment(AppBuildInfo.Analytics.values()[environmentId])
        }
    }

    fun getContext(): Context {
        return app
    }
}
