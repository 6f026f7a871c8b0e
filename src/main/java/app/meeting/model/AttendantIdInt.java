/*
 * Immutable wrapper for one int identifier, which Gson writes under the JSON key attendantId. Two
 * instances are equal exactly when their ints match.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;
import text.TextUtils2;

public final class AttendantIdInt {
  @SerializedName("attendantId")
  private final int attendantID;

  public AttendantIdInt(int attendantID) {
    this.attendantID = attendantID;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof AttendantIdInt)) {
      return false;
    }
    return this.attendantID == ((AttendantIdInt) other).attendantID;
  }

  @Override
  public int hashCode() {
    // Integer.hashCode returns the int itself, so id 42 hashes to 42.
    return Integer.hashCode(this.attendantID);
  }

  @Override
  public String toString() {
    return TextUtils2.appendAndClose(new StringBuilder("AttendantIdInt(attendantID="), this.attendantID, ')');
  }
}
