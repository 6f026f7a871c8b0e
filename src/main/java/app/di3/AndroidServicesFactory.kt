/*
 * Implements one Provider whose providerId picks what get() builds: 0 returns the AppModule's
 * Context, 1 a new EglBase, and any other id an AccountManager for a Context taken from the
 * wrapped provider. The untyped module field holds either the AppModule or that Context provider,
 * so the stored object must match the id.
 */
package app.di3

import android.accounts.AccountManager
import android.content.Context
import org.webrtc.EglBase

class AndroidServicesFactory<T> private constructor(
    private val module: Any,
    val providerId: Int
) : javax.inject.Provider<T> {
    constructor(
        module: AppModule,
        providerId: Int
    ) : this(module as Any, providerId)

    constructor(
        contextProvider: javax.inject.Provider<Context>
    ) : this(contextProvider, 2)

    @Suppress("UNCHECKED_CAST")
    override fun get(): T = build() as T

    private fun build(): Any? {
        return when (providerId) {
            0 -> {
                val appModule = module as AppModule
                val context = appModule.getContext()
                context
            }

            1 -> {
                val create = EglBase.create()
                create
            }

            else -> {
                val context = (module as javax.inject.Provider<*>).get() as Context
                val accountManager = AccountManager.get(context)
                accountManager
            }
        }
    }
}
