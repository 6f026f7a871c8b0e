/*
 * onCreate enables logging, builds the Dagger component and initializes both analytics, in that
 * order. The component sits in a static lateinit field, so calling appComponent() before onCreate
 * throws UninitializedPropertyAccessException.
 */
package net.evvotec.anymeeting

import analytics.Analytics
import android.app.Application
import app.di2.AppComponent
import app.di2.DaggerApplicationComponent
import app.di3.AppModule
import app.logging.LogManager
import app.meeting.rtc.MeetingAnalytics
import java.io.File

/**
 * The application: builds the component the screens and services inject from, and sets up
 * logging and analytics before any activity starts; RemoteConfig holds its own defaults.
 */
class MeetingApp : Application() {

    /**
     * The log file written so far; reading it starts a new one, so the returned file can be
     * uploaded while logging goes on.
     */
    val logFile: File?
        get() = LogManager.getLogFile(this)

    override fun onCreate() {
        super.onCreate()
        // Both flags are set before the component and analytics are built, so any logging during
        // their setup already finds logging enabled.
        LogManager.isEnabled = true
        LogManager.isFileLoggingEnabled = true
        component = DaggerApplicationComponent.builder().appModule(AppModule(this)).build()
        Analytics.init(this)
        MeetingAnalytics.init(this)
    }

    /**
     * File logging runs while the main activity lives; MainActivity stops it when destroyed.
     */
    fun onMainActivityCreated() {
        LogManager.startWritingLogsToFile(this)
    }

    companion object {
        private lateinit var component: AppComponent

        @JvmStatic
        fun appComponent(): AppComponent = component
    }
}
