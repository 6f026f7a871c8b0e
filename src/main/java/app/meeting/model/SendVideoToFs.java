package app.meeting.model;

import androidx.activity.b_2;
import androidx.recyclerview.widget.q_2;
import com.google.gson.annotations.SerializedName;

/**
 * There is no constructor taking the value, so it stays false until the JSON layer fills it in.
 */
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
    // The label prints "send", while the JSON key is "value".
    return q_2.a(b_2.a("SendVideoToFs(send="), this.value, ')');
  }
}
