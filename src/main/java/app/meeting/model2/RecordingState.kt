package app.meeting.model2

/**
 * Which meeting features the server's feature list enables: recording, transcription (notes with
 * recording) and live noise suppression.
 */
data class RecordingState(
    val isRecordingEnabled: Boolean,
    val isTranscriptionEnabled: Boolean,
    val isDenoiseEnabled: Boolean
)
