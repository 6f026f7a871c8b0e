/*
 * Produces an OkHttpClient on each get() by calling build() on the builder that the injected
 * provider returns.
 */
package network.modules

import javax.inject.Provider
import okhttp3.OkHttpClient

class OkHttpClientProvider(
    private val module: OkHttpBuilderHolder,
    private val okHttpBuilderProvider: Provider<OkHttpClient.Builder>) : Provider<OkHttpClient> {
    override fun get(): OkHttpClient = okHttpBuilderProvider
        .get()
        .build()
}
