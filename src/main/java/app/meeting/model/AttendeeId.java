/*
 * Immutable wrapper for one long identifier, which Gson writes under the key attendeeId. Equality
 * and hashing come from that single value.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;

public final class AttendeeId {
  @SerializedName("attendeeId")
  private final long attendeeId;

  public AttendeeId(long attendeeId) {
    this.attendeeId = attendeeId;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof AttendeeId)) {
      return false;
    }
    return this.attendeeId == ((AttendeeId) other).attendeeId;
  }

  @Override
  public int hashCode() {
    // Long.hashCode XORs the high and low 32-bit halves, so both 1L<<32 and 1 hash to 1.
    return Long.hashCode(this.attendeeId);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("AttendeeId(attendeeId=");
    builder.append(this.attendeeId);
    builder.append(')');
    return builder.toString();
  }
}
