/*
 * Starts a Retrofit.Builder with the injected converter factory. No base URL or client is set
 * here, so those must be added before build(). validateEagerly(false) means each service method is
 * checked on its first call rather than when create() runs.
 */
package app.di.provider

import app.di.modules.BatchLimits
import javax.inject.Provider
import retrofit2.Converter
import retrofit2.Retrofit

class RetrofitBuilderFactory(
    private val module: BatchLimits,
    private val converterFactoryProvider: Provider<out Converter.Factory>
) : Provider<Retrofit.Builder> {
    override fun get(): Retrofit.Builder {
        val converterFactory = converterFactoryProvider.get()

        return Retrofit.Builder()
            .addConverterFactory(converterFactory)
            .validateEagerly(false)
    }
}
