/*
 * Wraps one boolean read from the JSON key value. The class has no explicit constructor or setter,
 * so the Java default constructor leaves the flag false.
 */
package app.meeting.model;

import com.google.gson.annotations.SerializedName;

public final class SendVideoToFs {
  @SerializedName("value")
  private boolean value;

  public final boolean getValue() {
    return this.value;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SendVideoToFs)) {
      return false;
    }
    return this.value == ((SendVideoToFs) other).value;
  }

  @Override
  public int hashCode() {
    return this.value ? 1 : 0;
  }

  @Override
  public String toString() {
    // The text form labels the flag send rather than value.
    return new StringBuilder("SendVideoToFs(send=").append(this.value).append(')').toString();
  }
}
