/*
 * Turns the result of a join-disable request into either a library-list change or an error for the
 * listener.
 */
package janus.node

import app.meeting.model.DisableJoinRequest
import meeting.error2.MeetingActionException

class UserActionResultCallback(
    private val owner: NodeServerConnection,
) : (DisableJoinRequest?, Throwable?) -> Unit {

    override fun invoke(data: DisableJoinRequest?, throwable: Throwable?) {
        // The nullable flag gives three cases: true, an explicit false, or no result at all.
        when (data?.disabled) {
            true -> {
                // Only a true flag is reported as a change.
                owner.listener?.onAttendeeLibraryListChanged(true)
            }

            // An explicit false gives an UNKNOWN action error; no result or no flag gives
            // USER_ACTION_FAILED; both carry any throwable.
            false -> owner.listener?.onError(
                MeetingActionException(
                    MeetingActionException.ActionType.UNKNOWN,
                    throwable
                )
            )

            else -> owner.listener?.onError(
                MeetingActionException(
                    MeetingActionException.ActionType.USER_ACTION_FAILED, throwable
                )
            )
        }
    }

}
