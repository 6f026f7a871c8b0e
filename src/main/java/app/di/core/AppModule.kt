package app.di.core

/**
 * Owner of the core bindings (connectivity, RTC and socket connections, mappers); the component
 * passes it to their providers.
 */
interface AppModule
