/*
 * Builds Janus teardown messages. One form detaches a plugin handle, and the other destroys a
 * whole session.
 */
package janus.message

import janus.PluginData

class JanusDetachMessage : JanusMessage {
    constructor(pluginData: PluginData) : super(
        event = "detach",
        sessionId = pluginData.sessionId,
        handleId = pluginData.handleId,
        opaqueId = pluginData.opaqueId,
    )

    /**
     * Only the session id is set, so the handle and opaque ids stay null. Gson's default settings
     * leave null fields out of the JSON.
     */
    constructor(sessionId: Long) : super(
        event = "destroy",
        sessionId = sessionId,
    )
}
