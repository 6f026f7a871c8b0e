/*
 * Generic provider that builds one of two helpers, choosing by factoryId on every get().
 */
package app.di.provider

import app.di.common.ModuleHolder
import app.janus.RtcStatsMapper
import audio.AudioRouteResolver
import javax.inject.Provider

/**
 * factoryId 0 builds the RTC stats mapper, any other id the audio route resolver.
 */
class SystemFactory<T>(
    private val module: ModuleHolder,
    val factoryId: Int
) : Provider<T> {
    /**
     * Each call makes a new instance, and the unchecked cast to T is not verified here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun get(): T = (if (factoryId == 0) RtcStatsMapper() else AudioRouteResolver()) as T
}
