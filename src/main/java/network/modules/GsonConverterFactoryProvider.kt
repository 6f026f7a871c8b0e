/*
 * Wraps the Gson from the given provider in a new Retrofit GsonConverterFactory on each get(), so
 * conversions follow that Gson's settings.
 */
package network.modules

import com.google.gson.Gson
import javax.inject.Provider
import retrofit2.converter.gson.GsonConverterFactory

class GsonConverterFactoryProvider(private val module: AuthModule,
                                   private val gsonProvider: Provider<Gson>
) : Provider<GsonConverterFactory> {

    override fun get(): GsonConverterFactory {
        return GsonConverterFactory.create(gsonProvider.get())
    }
}
