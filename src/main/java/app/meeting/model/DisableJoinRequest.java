/*
 * Wraps one boolean that Gson reads from the JSON key result and that is exposed as getDisabled.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;

public final class DisableJoinRequest {
  /**
   * The JSON must carry the key result, not disabled, so changing the annotation changes the wire
   * format.
   */
  @SerializedName("result")
  private final boolean disabled;

  public DisableJoinRequest(boolean disabled) {
    this.disabled = disabled;
  }

  public final boolean getDisabled() {
    return this.disabled;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof DisableJoinRequest)) {
      return false;
    }
    return this.disabled == ((DisableJoinRequest) other).disabled;
  }

  @Override
  public int hashCode() {
    // true hashes to 1 and false to 0.
    return this.disabled ? 1 : 0;
  }

  @Override
  public String toString() {
    return new StringBuilder("DisableJoinRequest(disabled=").append(this.disabled).append(')').toString();
  }
}
