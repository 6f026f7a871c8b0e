/*
 * Turns a chat reply intent into a meeting message, adds it, then updates message timing from the
 * same intent.
 */
package net.evvotec.anymeeting.ui.service.conference

import android.content.Intent

internal class ChatReply(
    private val service: ConferenceConnectionService,
    private val intent: Intent
) {

    suspend operator fun invoke() {
        // When the mapper returns null, nothing is added and no timing is updated.
        service.notificationMapper.processChatReply(intent)?.let {
            service.meetingInteractor.addMessage(it, null)
            service.handleMessageTime(intent)
        }
    }
}
