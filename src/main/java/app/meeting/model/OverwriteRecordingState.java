/*
 * Single immutable overwrite flag, mapped by Gson to the key overwrite. It defines no getter, so
 * within this class the flag is exposed only through equals, hashCode, toString and Gson.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;

public final class OverwriteRecordingState {
  @SerializedName("overwrite")
  private final boolean overwrite;

  public OverwriteRecordingState(boolean overwrite) {
    this.overwrite = overwrite;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof OverwriteRecordingState)) {
      return false;
    }
    return this.overwrite == ((OverwriteRecordingState) other).overwrite;
  }

  @Override
  public int hashCode() {
    // true hashes to 1 and false to 0.
    return this.overwrite ? 1 : 0;
  }

  @Override
  public String toString() {
    return new StringBuilder("OverwriteRecordingState(overwrite=").append(this.overwrite).append(')').toString();
  }
}
