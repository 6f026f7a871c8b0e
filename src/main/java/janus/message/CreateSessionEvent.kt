/*
 * Both constructors only pass fields up to JanusMessage: the no-argument form sends event
 * "create", the other sends "keepalive" with the session id.
 */
package janus.message

class CreateSessionEvent : JanusMessage {
    /**
     * Opens a new Janus session; the reply's data holds its id.
     */
    constructor() : super(event = "create")

    /**
     * With a session id this is the keep-alive of that session, which Janus answers with an ack
     * only.
     */
    constructor(sessionId: Long) : super(
        event = "keepalive",
        sessionId = sessionId,
    )
}
