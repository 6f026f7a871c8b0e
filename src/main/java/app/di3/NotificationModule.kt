package app.di3

/**
 * Owner of the notification bindings; the component passes it to their providers.
 */
class NotificationModule
