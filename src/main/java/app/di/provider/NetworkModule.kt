package app.di.provider

/**
 * Owner of the network bindings (OkHttp builder and client, the client's TLS patch); the
 * component passes it to their providers.
 */
open class NetworkModule
