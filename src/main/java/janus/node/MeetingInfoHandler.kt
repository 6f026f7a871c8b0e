/*
 * Copies the received map, adds the connection's meeting code and attendant id, wraps it as
 * FirebaseInfo and reports it to the listener.
 */
package janus.node

import app.meeting.model.FirebaseInfo

class MeetingInfoHandler(
    private val connection: NodeServerConnection,
) : (Map<*, *>) -> Unit {

    override fun invoke(info: Map<*, *>) {
        val tmpMap = info.toMutableMap()
        // Set after copying, so these entries replace any same-named keys from the server.
        tmpMap["meetingCode"] = connection.meetingCode
        tmpMap["attendantId"] = connection.attendantInfo?.attendantId
        @Suppress("UNCHECKED_CAST")
        val firebaseInfo = FirebaseInfo(tmpMap as Map<String, Any>)
        connection.listener?.onAttendeeRoleChanged(firebaseInfo)
    }
}
