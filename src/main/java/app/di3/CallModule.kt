package app.di3

/**
 * Owner of the call bindings (phone account, Telecom, audio and GSM monitors, audio router); the
 * component passes it to their providers.
 */
class CallModule
