/*
 * Creates one of three configuration objects chosen by factoryId. Id 0 gives a
 * BasicAuthInterceptor holding a fixed client id and the secret from AppBuildInfo. Id 1 gives a
 * Gson with UPPER_CAMEL_CASE field names, HTML escaping off and a Janus adapter factory. Any other
 * id gives a JanusMessageBuilder that wraps a Gson with a rounding double adapter, together with
 * the app id and the meeting URL. Each get() call builds the object anew.
 */
package app.di.provider

import app.di.modules.BatchLimits
import interceptors.BasicAuthInterceptor
import app.analytics.RoundedDoubleAdapter
import app.meeting.model.JanusMessageAdapterFactory
import app.janus.JanusMessageBuilder
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import javax.inject.Provider
import net.evvotec.anymeeting.AppBuildInfo

class ConfigGsonFactory<T> : Provider<T> {
    val factoryId: Int
    private val module: Any

    /**
     * The MeetingSocketModule constructor fixes factoryId to 2, which falls to the else branch and
     * so yields the JanusMessageBuilder.
     */
    constructor(module: MeetingSocketModule) {
        factoryId = 2
        this.module = module
    }

    constructor(module: BatchLimits, factoryId: Int) {
        this.factoryId = factoryId
        this.module = module
    }

    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any {
        when (factoryId) {
            0 -> return AppBuildInfo.basicAuthSecret().let { secret -> BasicAuthInterceptor("YOUR_CLIENT_ID", secret) }
            1 -> return GsonBuilder().apply {
                disableHtmlEscaping()
                setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                // Without this setting, Gson throws when it serializes NaN or infinite doubles;
                // with it, those values are written out as NaN and Infinity.
                serializeSpecialFloatingPointValues()
                registerTypeAdapterFactory(JanusMessageAdapterFactory())
            }.create()
            else -> return GsonBuilder().apply {
                registerTypeAdapter(ModelAdapterFactory().adapterFactoryWithoutEmptyObjects, RoundedDoubleAdapter())
            }.create().let { gson ->
                val appId = AppBuildInfo.appId()
                // The meeting URL is the meeting subdomain of AppBuildInfo.domain(), built the
                // same way as the calendar host in ApiServiceFactory.
                val apiUrl = "https://meeting." + AppBuildInfo.domain()
                JanusMessageBuilder(gson, appId, apiUrl)
            }
        }
    }
}
