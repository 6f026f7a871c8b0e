/*
 * Supplies OkHttp client builders for the network bindings, a new instance on each request.
 */
package app.di.provider

import java.util.concurrent.TimeUnit
import javax.inject.Provider
import okhttp3.OkHttpClient

/**
 * A fresh OkHttpClient.Builder with 30-second timeouts and no interceptors on every get();
 * OkHttpClientFactory adds the interceptors.
 */
class OkHttpBuilderProvider(private val module: NetworkModule) : Provider<OkHttpClient.Builder> {
    /**
     * 30000 ms is 30 seconds each for connect, read and write. Because every call returns a new
     * builder, changes one caller makes never reach another.
     */
    override fun get(): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(30000L, TimeUnit.MILLISECONDS)
        .readTimeout(30000L, TimeUnit.MILLISECONDS)
        .writeTimeout(30000L, TimeUnit.MILLISECONDS)
}
