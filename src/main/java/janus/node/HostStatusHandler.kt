package janus.node

import app.meeting.model.CryptoInfo

// Host token updates: skipped only when the local user is the host and the update targets that same user.
internal class HostStatusHandler(
    private val meeting: NodeServerConnection,
) : (CryptoInfo) -> Unit {
    override fun invoke(info: CryptoInfo) {
        val isHost = meeting.attendantInfo?.attendantType == "host"
        val ownUserId = meeting.attendantInfo?.attendantId?.toString()
        // A null attendantId compares as "", so it never equals a non-null own user id.
        val isOtherUser = ownUserId != (info.attendantId ?: "")
        // A null attendantInfo leaves isHost false, so the token is always forwarded.
        if (!isHost || isOtherUser) {
            meeting.listener?.onHostTokenChanged(info.salt)
        }
    }
}
