/*
 * Carries two flags, screen and file play, serialized as screen and fileplay. The three-argument
 * constructor lets a bit mask force either flag to false. The no-argument constructor uses that
 * mask to build an all-false value.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;

public final class KickVideoRoomInfo {
  @SerializedName("fileplay")
  private final boolean filePlay;
  @SerializedName("screen")
  private final boolean screen;

  /**
   * Arguments come screen first and then filePlay, the reverse of the field declaration order. For
   * example, (true, true, 1) yields screen=false and fileplay=true.
   */
  public KickVideoRoomInfo(boolean screen, boolean filePlay, int defaultsMask) {
    // Each set bit of defaultsMask replaces the matching argument with false.
    screen = (defaultsMask & 1) != 0 ? false : screen;
    filePlay = (defaultsMask & 2) != 0 ? false : filePlay;
    this.screen = screen;
    this.filePlay = filePlay;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof KickVideoRoomInfo)) {
      return false;
    }
    KickVideoRoomInfo kickVideoRoomInfo = (KickVideoRoomInfo) other;
    if (this.screen != kickVideoRoomInfo.screen) {
      return false;
    }
    return this.filePlay == kickVideoRoomInfo.filePlay;
  }

  @Override
  public int hashCode() {
    int result = (this.screen ? 1 : 0) * 31;
    return result + (this.filePlay ? 1 : 0);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("KickVideoRoomInfo(screen=");
    builder.append(this.screen);
    builder.append(", fileplay=");
    return builder.append(this.filePlay).append(')').toString();
  }

  public KickVideoRoomInfo() {
    // Mask 3 sets both bits, so both flags are false whatever is passed.
    this(false, false, 3);
  }
}
