package app.di.module

/**
 * Owner of the context bindings; the component passes it to their providers.
 */
interface ContextModule
