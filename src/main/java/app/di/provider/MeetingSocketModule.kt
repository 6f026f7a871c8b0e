package app.di.provider

/**
 * Owner of the meeting socket bindings (BelmeVan, Socket.IO, the meeting connection); the
 * component passes it to their providers.
 */
interface MeetingSocketModule
