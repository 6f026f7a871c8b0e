/*
 * Single immutable success flag, which Gson reads from the JSON key result and which is exposed as
 * getSuccess.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;

public final class Result {
  /**
   * DisableJoinRequest uses the same key, result, so one JSON body maps onto either class.
   */
  @SerializedName("result")
  private final boolean success;

  public Result(boolean success) {
    this.success = success;
  }

  public final boolean getSuccess() {
    return this.success;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Result)) {
      return false;
    }
    return this.success == ((Result) other).success;
  }

  @Override
  public int hashCode() {
    return this.success ? 1 : 0;
  }

  @Override
  public String toString() {
    return new StringBuilder("Result(success=").append(this.success).append(')').toString();
  }
}
