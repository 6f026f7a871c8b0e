/*
 * Immutable pair of audio and video flags, sent through Gson under the keys audio and video. The
 * no-argument constructor turns both flags on.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;

public final class BroadcastOptions {
  @SerializedName("audio")
  private final boolean audio;
  @SerializedName("video")
  private final boolean video;

  /**
   * Both flags default to true, so new BroadcastOptions() equals new BroadcastOptions(true, true).
   */
  public BroadcastOptions() {
    this.audio = true;
    this.video = true;
  }

  public BroadcastOptions(boolean audio2, boolean video2) {
    this.audio = audio2;
    this.video = video2;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof BroadcastOptions)) {
      return false;
    }
    BroadcastOptions broadcastOptions = (BroadcastOptions) other;
    if (this.audio != broadcastOptions.audio) {
      return false;
    }
    return this.video == broadcastOptions.video;
  }

  @Override
  public int hashCode() {
    // The hash is audio*31 + video, which gives 0, 1, 31 or 32, one value per combination. For
    // example, audio true with video false yields 31.
    int result = (this.audio ? 1 : 0) * 31;
    return result + (this.video ? 1 : 0);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("BroadcastOptions(audio=");
    builder.append(this.audio);
    builder.append(", video=");
    return builder.append(this.video).append(')').toString();
  }
}
