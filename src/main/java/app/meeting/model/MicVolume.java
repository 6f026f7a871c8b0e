/*
 * Immutable wrapper for an int volume value, which Gson writes under the key value. Equality and
 * hashing come from that int.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;
import text.TextUtils2;

public final class MicVolume {
  @SerializedName("value")
  private final int value;

  public MicVolume(int value2) {
    this.value = value2;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof MicVolume)) {
      return false;
    }
    return this.value == ((MicVolume) other).value;
  }

  @Override
  public int hashCode() {
    // The hash equals the value itself. No range is enforced, so negative values are kept as
    // given.
    return Integer.hashCode(this.value);
  }

  @Override
  public String toString() {
    return TextUtils2.appendAndClose(new StringBuilder("MicVolume(value="), this.value, ')');
  }
}
