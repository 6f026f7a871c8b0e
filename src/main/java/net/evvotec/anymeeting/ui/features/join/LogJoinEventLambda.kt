/*
 * Fills an analytics parameter bundle with the meeting id, resolved through the join view model
 * from the stored id, and the way the meeting was joined.
 */
package net.evvotec.anymeeting.ui.features.join

import android.os.Bundle
import join.ui.JoinMeetingViewModel
import kotlin.jvm.internal.Lambda

internal class LogJoinEventLambda(
    private val joinController: JoinMeetingViewModel,
    private val meetingId: String
) : Lambda<Unit>(1), Function1<Bundle, Unit> {
    override fun invoke(params: Bundle) {
        params.putString("meeting_id", joinController.resolveMeetingId(meetingId))
        params.putString("join_via", joinController.joinVia())
    }
}
