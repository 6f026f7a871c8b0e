package net.evvotec.anymeeting.ui.features.meeting.pager;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;
import com.necam.mobilemeetings.R;

/**
 * The meeting screen's navigation actions, as Safe-Args writes them: one factory per action of
 * meetingFragment in the navigation graph.
 */
public class PagerMeetingFragmentDirections {
  private PagerMeetingFragmentDirections() {
  }

  public static ActionMeetingToBralaNoFragment meetingToBralaNoFragment(boolean openKeyboard) {
    return new ActionMeetingToBralaNoFragment(openKeyboard);
  }

  public static NavDirections meetingToMeetingNotesFragment() {
    return new ActionOnlyNavDirections(R.id.meeting_to_meetingNotesFragment);
  }
}
