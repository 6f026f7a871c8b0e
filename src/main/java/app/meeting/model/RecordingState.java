/*
 * Immutable pair of recording flags with the Gson keys isRecording and hasRecording. Each flag has
 * a getter, and equality covers both.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;

public final class RecordingState {
  @SerializedName("hasRecording")
  private final boolean hasRecording;
  @SerializedName("isRecording")
  private final boolean isRecording;

  /**
   * isRecording comes first here, the reverse of the field declaration order. So (true, false)
   * sets isRecording true and hasRecording false.
   */
  public RecordingState(boolean isRecording, boolean hasRecording) {
    this.isRecording = isRecording;
    this.hasRecording = hasRecording;
  }

  public final boolean getHasRecording() {
    return this.hasRecording;
  }

  public final boolean getIsRecording() {
    return this.isRecording;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof RecordingState)) {
      return false;
    }
    RecordingState recordingState = (RecordingState) other;
    if (this.isRecording != recordingState.isRecording) {
      return false;
    }
    return this.hasRecording == recordingState.hasRecording;
  }

  @Override
  public int hashCode() {
    // The hash is isRecording*31 + hasRecording, so the four combinations map to 0, 1, 31 and 32.
    int result = (this.isRecording ? 1 : 0) * 31;
    return result + (this.hasRecording ? 1 : 0);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("RecordingState(isRecording=");
    builder.append(this.isRecording);
    builder.append(", hasRecording=");
    return builder.append(this.hasRecording).append(')').toString();
  }
}
