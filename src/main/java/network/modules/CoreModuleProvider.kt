/*
 * Supplies one of three core objects, chosen by providerId. 0 gives a fresh ApiMapper. 1 gives a
 * new Gson that leaves HTML characters unescaped, writes NaN and infinities, and names fields in
 * upper camel case, so userName becomes UserName. Any other id gives the AuthModule's token
 * provider.
 */
package network.modules

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import app.api.mapper.ApiMapper
import javax.inject.Provider

class CoreModuleProvider(private val module: AuthModule,
                         val providerId: Int) :
    Provider<Any> {

    override fun get(): Any {
        return when (providerId) {
            0 -> ApiMapper()
            1 -> {
                val gsonBuilder = GsonBuilder().apply {
                    disableHtmlEscaping()
                    setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                    serializeSpecialFloatingPointValues()
                }
                gsonBuilder.create()
            }
            else -> module.iTokenProvider
        }
    }
}
