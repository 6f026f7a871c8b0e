/*
 * Provider of TokenMapper whose private constructor makes create() the only entry point; the
 * factory itself holds no state.
 */
package app.di3

import audio.TokenMapper
import javax.inject.Provider

/**
 * Builds the dependency-free TokenMapper, a new one on each get(); each consumer gets its own
 * factory from create().
 */
class EmptyFactory private constructor() : Provider<TokenMapper> {
    override fun get(): TokenMapper = TokenMapper()

    companion object {
        @JvmStatic
        fun create(): EmptyFactory = EmptyFactory()
    }
}
