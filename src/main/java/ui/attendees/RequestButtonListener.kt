/*
 * Callback contract the attendee list calls for join requests: accept or decline one given
 * request, or report a menu action by its resource id.
 */
package ui.attendees

import androidx.annotation.IdRes
import model.AttendeeJoinRequest

/**
 * Actions on the join requests of the attendee list: a single request is accepted or declined, and
 * the requests divider's menu item is handed on by its id.
 */
interface RequestButtonListener {
    fun onAcceptJoinRequest(data: AttendeeJoinRequest)

    fun onDeclineJoinRequest(data: AttendeeJoinRequest)

    fun onJoinActionClick(@IdRes id: Int)
}
