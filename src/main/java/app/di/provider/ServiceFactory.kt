/*
 * Provides an OkHttpClient (kind 0), a MeetingModelMapper built from a Gson (kind 1) or a
 * ContextHelper built from a Context (kind 2), each from an injected source. The NetworkModule
 * constructor takes kind from its caller, while the ContextModule constructor fixes it to 2. get
 * calls build every time with no caching here, and the cast fails if source yields a type other
 * than the one its kind expects.
 */
package app.di.provider

import android.content.Context
import android.os.Build
import app.di.module.ContextModule
import app.janus.MeetingModelMapper
import app.util.ContextHelper
import com.google.gson.Gson
import javax.inject.Provider
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

class ServiceFactory<T> : Provider<T> {

    @JvmField
    val kind: Int
    private val module: Any
    private val source: Provider<*>

    constructor(module: NetworkModule, source: Provider<*>, kind: Int) {
        this.kind = kind
        this.module = module
        this.source = source
    }

    constructor(module: ContextModule, source: Provider<*>) {
        this.kind = 2
        this.module = module
        this.source = source
    }

    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any {
        return when (kind) {
            0 -> {
                module as NetworkModule
                var client = source.get() as OkHttpClient
                // On API 24 the modern TLS spec is rebuilt without TLS_DHE_RSA_WITH_AES_256_GCM_SHA384
                if (Build.VERSION.SDK_INT == 24) {
                    val spec = ConnectionSpec.MODERN_TLS
                    // The suite list is MODERN_TLS's own list minus that one suite; a null list is
                    // treated as empty.
                    val suites = (spec.cipherSuites ?: emptyList()) -
                        CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384
                    val patchedSpec = ConnectionSpec.Builder(spec)
                        .cipherSuites(*suites.toTypedArray())
                        .build()
                    // newBuilder copies the source client with only the patched spec as its
                    // connection specs; on other API levels the client is returned unchanged.
                    client = client.newBuilder().connectionSpecs(listOf(patchedSpec)).build()
                }
                client
            }
            1 -> {
                module as NetworkModule
                MeetingModelMapper(source.get() as Gson)
            }
            else -> {
                module as ContextModule
                ContextHelper(source.get() as Context)
            }
        }
    }
}
