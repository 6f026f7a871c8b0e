/*
 * Holds the ids one plugin handle uses; only handleId changes, and toString prints all three,
 * including a null handle.
 */
package janus

/**
 * Ids of one Janus plugin handle: the opaque id that tags its messages, the session it belongs to
 * and the handle id the server gives on attach (null until attached and again after detach).
 */
class PluginData(val opaqueId: String, val sessionId: Long) {
    var handleId: Long? = null

    override fun toString(): String =
        "PluginData(opaqueId=$opaqueId, sessionId=$sessionId, handleId=$handleId)"
}
