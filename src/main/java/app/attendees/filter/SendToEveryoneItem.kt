package app.attendees.filter

/**
 * The leading row of the chat recipient list, which addresses the message to every attendee.
 */
class SendToEveryoneItem
