package app.analytics

/**
 * A body sent on the stats socket: the events, notes and stats of this package.
 */
interface BelmeVanPayload
