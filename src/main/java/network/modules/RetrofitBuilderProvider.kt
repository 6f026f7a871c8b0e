/*
 * Starts a new Retrofit.Builder on each get() with the provided converter factory and no base URL.
 * Eager validation is off, so Retrofit checks service methods only when they are first used.
 */
package network.modules

import javax.inject.Provider
import retrofit2.Converter
import retrofit2.Retrofit

class RetrofitBuilderProvider(private val module: AuthModule,
                              private val converterFactoryProvider: Provider<Converter.Factory>
) : Provider<Retrofit.Builder> {

    override fun get(): Retrofit.Builder {
        return Retrofit.Builder()
                .addConverterFactory(converterFactoryProvider.get())
                .validateEagerly(false)
    }
}
