/*
 * Navigation action from the meeting pager to the destination behind meeting_to_bralaNoFragment,
 * with one boolean argument, openKeyboard. The flag is false unless the one-argument constructor
 * sets it. Equality and hash use only that flag.
 */
package net.evvotec.anymeeting.ui.features.meeting.pager;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.necam.mobilemeetings.R;

final class ActionMeetingToBralaNoFragment implements NavDirections {
  private final boolean openKeyboard;

  public ActionMeetingToBralaNoFragment() {
    this.openKeyboard = false;
  }

  public ActionMeetingToBralaNoFragment(boolean openKeyboard) {
    this.openKeyboard = openKeyboard;
  }

  @Override
  public Bundle getArguments() {
    Bundle __result = new Bundle();
    // A new Bundle is built on each call and holds only the flag.
    __result.putBoolean("openKeyboard", this.openKeyboard);
    return __result;
  }

  @Override
  public int getActionId() {
    return R.id.meeting_to_bralaNoFragment;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    ActionMeetingToBralaNoFragment that = (ActionMeetingToBralaNoFragment) object;
    if (openKeyboard != that.openKeyboard) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return openKeyboard ? 1 : 0;
  }

  @Override
  public String toString() {
    // The text uses the name MeetingToBralaNoFragment, not the class name.
    return "MeetingToBralaNoFragment("
        + "openKeyboard=" + openKeyboard + ")";
  }
}
