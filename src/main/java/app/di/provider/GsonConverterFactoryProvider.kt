/*
 * Wraps the injected Gson in a Retrofit GsonConverterFactory, so the field naming and type
 * adapters registered on that Gson decide how request and response bodies are converted.
 */
package app.di.provider

import app.di.modules.BatchLimits
import com.google.gson.Gson
import javax.inject.Provider
import retrofit2.converter.gson.GsonConverterFactory

class GsonConverterFactoryProvider(
    private val module: BatchLimits,
    private val gsonProvider: Provider<Gson>
) : Provider<GsonConverterFactory> {
    override fun get(): GsonConverterFactory {
        val gson = gsonProvider.get()

        return GsonConverterFactory.create(gson)
    }
}
