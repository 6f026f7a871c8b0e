/*
 * Forwards fetched security settings to the listener; a null result, including on error, is
 * dropped silently.
 */
package janus.node

import app.meeting.model.MeetingSecuritySettings

class StateUpdateErrorHandler(
    private val owner: NodeServerConnection,
) : (MeetingSecuritySettings?, Throwable?) -> Unit {
    override fun invoke(t: MeetingSecuritySettings?, throwable: Throwable?) {
        t?.let { owner.listener?.onSecuritySettingsChanged(it) }
    }

}
