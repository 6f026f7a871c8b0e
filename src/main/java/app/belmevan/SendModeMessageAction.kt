package app.belmevan

/**
 * Sends a mode message over the BelmeVan socket when a mode is given.
 */
class SendModeMessageAction(private val mode: String?, private val connection: BelmeVanServerConnection) :
    suspend () -> Unit {

    override suspend fun invoke() {
        // A null mode sends nothing, so invoking this is always allowed.
        mode?.let {
            connection.socket.send(
                connection.mapper.createModeEvent(
                    mode,
                    listOf(
                        connection.clientPrefix,
                    ),
                    connection.meetingCode,
                )
            )
        }
    }
}
