/*
 * Forwards received meeting security settings to the connection's listener; does nothing when no
 * listener is set.
 */
package janus.node

import app.meeting.model.MeetingSecuritySettings

class ItemHandler(
    private val connection: NodeServerConnection,
) : (MeetingSecuritySettings) -> Unit {

    override fun invoke(it: MeetingSecuritySettings) {
        connection.listener?.onSecuritySettingsChanged(it)
    }
}
