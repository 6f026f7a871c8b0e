package app.di.provider

/**
 * The RTC module: owner of the socket clients and meeting socket bindings.
 */
class RtcModule : NetworkModule(), MeetingSocketModule
