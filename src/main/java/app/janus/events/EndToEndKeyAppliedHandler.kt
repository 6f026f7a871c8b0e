/*
 * Sets the end-to-end key and its id on janusServer, then posts true to the connection's
 * dialogVisible.
 */
package app.janus.events

internal class EndToEndKeyAppliedHandler(
    private val connection: MeetingServerConnection,
    private val key: String,
    private val keyId: String
) {
    suspend operator fun invoke() {
        connection.janusServer.setE2EEKeyWithSalt(key, keyId)
        connection.dialogVisible.postValue(true)
    }
}
