/*
 * Holds whether audio and whether video are allowed, mapped by Gson to audioAllowed and
 * videoAllowed. Equality, hashing and the text form all use both flags.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;

public final class DevicePermissions {
  /**
   * The fields are not final, yet nothing in this class writes them after construction.
   */
  @SerializedName("audioAllowed")
  private boolean audioAllowed;
  @SerializedName("videoAllowed")
  private boolean videoAllowed;

  public DevicePermissions(boolean audioAllowed, boolean videoAllowed) {
    this.audioAllowed = audioAllowed;
    this.videoAllowed = videoAllowed;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof DevicePermissions)) {
      return false;
    }
    DevicePermissions devicePermissions = (DevicePermissions) other;
    if (this.audioAllowed != devicePermissions.audioAllowed) {
      return false;
    }
    return this.videoAllowed == devicePermissions.videoAllowed;
  }

  @Override
  public int hashCode() {
    // The hash is audioAllowed*31 + videoAllowed: audio alone gives 31, video alone gives 1, and
    // both give 32.
    int result = (this.audioAllowed ? 1 : 0) * 31;
    return result + (this.videoAllowed ? 1 : 0);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("DevicePermissions(audioAllowed=");
    builder.append(this.audioAllowed);
    builder.append(", videoAllowed=");
    return builder.append(this.videoAllowed).append(')').toString();
  }
}
