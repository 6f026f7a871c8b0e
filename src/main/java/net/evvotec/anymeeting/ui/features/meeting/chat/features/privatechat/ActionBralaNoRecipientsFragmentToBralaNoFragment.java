/*
 * Navigation action to the destination behind action_bralaNoRecipientsFragment_to_bralaNoFragment,
 * carrying one boolean argument, openKeyboard. The no-argument constructor sets it to false.
 * Equality, hash and toString depend only on that flag.
 */
package net.evvotec.anymeeting.ui.features.meeting.chat.features.privatechat;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.necam.mobilemeetings.R;

final class ActionBralaNoRecipientsFragmentToBralaNoFragment implements NavDirections {
  private final boolean openKeyboard;

  public ActionBralaNoRecipientsFragmentToBralaNoFragment() {
    this.openKeyboard = false;
  }

  public ActionBralaNoRecipientsFragmentToBralaNoFragment(boolean openKeyboard) {
    this.openKeyboard = openKeyboard;
  }

  @Override
  public Bundle getArguments() {
    Bundle __result = new Bundle();
    // A new Bundle is built on every call, so a caller may change the returned one without
    // affecting this action.
    __result.putBoolean("openKeyboard", this.openKeyboard);
    return __result;
  }

  @Override
  public int getActionId() {
    return R.id.action_bralaNoRecipientsFragment_to_bralaNoFragment;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    ActionBralaNoRecipientsFragmentToBralaNoFragment that = (ActionBralaNoRecipientsFragmentToBralaNoFragment) object;
    if (openKeyboard != that.openKeyboard) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Returns 1 or 0, which stays consistent with equals because equals compares only the flag.
    return openKeyboard ? 1 : 0;
  }

  @Override
  public String toString() {
    return "ActionBralaNoRecipientsFragmentToBralaNoFragment("
        + "openKeyboard=" + openKeyboard + ")";
  }
}
