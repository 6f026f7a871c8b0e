package net.evvotec.anymeeting.janus.janus.rtc

import janus.message.JanusMessage
import janus.PluginData
import janus.response.ResultData

/**
 * Async members are suspend functions (the Java form took a Kotlin Continuation and returned
 * Object, which Kotlin callers cannot call as suspend).
 */
interface JanusRtcClient {
    fun <T> subscribeToEvents(
        request: JanusMessage,
        type: Class<T>,
        resultListener: (obj: ResultData<T>?, message: T?, error: Exception?) -> Boolean
    )

    fun sendMessage(message: String, sender: Any?)

    suspend fun detachPlugin(pluginData: PluginData)

    fun detach(request: JanusMessage)

    /**
     * Resumes with a Long, the handle of the attached session.
     */
    suspend fun attachSession(pluginData: PluginData, opaqueId: String, dataListener: RtcDataChannelListener): Long?

}
