package app.events

/**
 * An annotation event sent to the other attendees: a draw event or a colour change.
 */
abstract class Event2
