/*
 * Every URL here is rebuilt from the current Analytics entry on each call. AnalyticsHolder keeps
 * that entry in a volatile field seeded from the build flavor, so setEnvironment redirects later
 * reads but not strings already stored. BASE_HOST puts "meeting." before the domain, and the
 * Firebird, server, meeting and attendee URLs are all https on that one host.
 */
package net.evvotec.anymeeting

/**
 * The build's environment: its domain and the hosts derived from it. The debug settings may switch
 * [AnalyticsHolder] to another entry of [Analytics]; every host is read from it at call time.
 */
object AppBuildInfo {

    /** Account type of the Android account that holds the tokens. */
    const val ACCOUNT_TYPE = BuildConfig.APPLICATION_ID

    /**
     * The environments this build can point at (its flavor, [BuildConfig.FLAVOR_environment]),
     * with the label the debug chooser shows.
     */
    enum class Analytics(val label: String, val domain: String, val environment: BuildEnvironment) {
        PUB("Production", "meetings.example", BuildEnvironment.PROD)
    }

    /** Holds the environment in use; starts with the build's flavor. */
    object AnalyticsHolder {
        @Volatile
        private var analytics: Analytics = Analytics.valueOf(BuildConfig.FLAVOR_environment.uppercase())

        fun setEnvironment(environment: Analytics) {
            analytics = environment
        }

        fun getAnalytics(): Analytics = analytics

        /** The meeting web host that meeting links start with. */
        fun getHost(): String = meetingBaseUrl()
    }

    val analytics: Analytics
        get() = AnalyticsHolder.getAnalytics()

    val environment: BuildEnvironment
        get() = analytics.environment

    /** Host of the meeting server (REST API, web meeting pages, SIP domain). */
    val BASE_HOST: String
        get() = "meeting.${domain()}"

    fun domain(): String = analytics.domain

    fun baseDomain(): String = domain()

    fun appId(): String = BuildConfig.APPLICATION_ID

    /**
     * For an apptype flavor "lite" and PUB, this gives "lite-pub".
     */
    fun getConfiguration(): String = "${BuildConfig.FLAVOR_apptype}-${analytics.name.lowercase()}"

    /**
     * The https scheme plus BASE_HOST, with no trailing slash.
     */
    fun firebirdBaseUrl(): String = "https://$BASE_HOST"

    fun serverUrl(): String = firebirdBaseUrl()

    fun meetingBaseUrl(): String = firebirdBaseUrl()

    fun attendeeBaseUrl(): String = firebirdBaseUrl()

    fun websiteUrl(): String = "https://www.${domain()}"

    fun stsBaseUrl(): String = "https://sts.${domain()}"

    fun getStsUrl(): String = stsBaseUrl()

    /** Secret of the Basic-auth client; a placeholder like the client id beside it. */
    fun basicAuthSecret(): String = "YOUR_CLIENT_SECRET"
}
