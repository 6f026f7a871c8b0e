/*
 * A suspend function object that sends an "initiate connection" event through the connection's
 * socket, built by its mapper from the client and namespace prefixes and the meeting code.
 */
package app.belmevan

class SendConnectionInitAction(private val connection: BelmeVanServerConnection) :
    suspend () -> Unit {

    override suspend fun invoke() {
        connection.socket.send(
            connection.mapper.createEvent(
                "initiate connection",
                listOf(
                    connection.clientPrefix,
                    connection.namespacePrefix,
                ),
                connection.meetingCode,
            )
        )
    }
}
