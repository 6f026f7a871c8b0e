/*
 * Turns per-activity lifecycle messages into app-level foreground, background and
 * activity-transition messages. onMessage keys on the message type's ordinal. It keeps a count of
 * activities (up on case 1, down on case 4) and records the latest activity's local class name for
 * use in payloads. Two pending flags, set by cases 6 and 7, suppress messages the count would
 * otherwise produce; clearTransition resets foregroundPending.
 */
package app.di.modules;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ActivityTransitionHandler implements app.core.LifecycleListener, app.core.TransitionListener {
  private int activityCount;
  private String activityName;
  private boolean transitioning;
  private boolean foregroundPending;
  private boolean backgroundPending;
  private final Handler handler;

  public ActivityTransitionHandler() {
    activityCount = 0;
    activityName = null;
    transitioning = false;
    foregroundPending = false;
    backgroundPending = false;
    // Bound to the main looper, so the runnable posted in case 7 runs on the main thread.
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void onMessage(app.core.TransitionMessage msg) {
    Log.d("HeapActivityTransitionHandler", "Received message: " + msg.getType().name());
    final Activity activity = (Activity) msg.getPayload();
    // Cases are the ordinals of the message type.
    switch (msg.getType().ordinal()) {
      case 0:
        activityName = activity.getLocalClassName();
        break;
      case 1: {
        activityName = activity.getLocalClassName();
        // If either pending flag is set, this start sends neither a foreground nor a
        // transition-start message; both flags are consumed here, and the count still rises.
        boolean backgroundedOrForegrounded = backgroundPending || foregroundPending;
        backgroundPending = false;
        foregroundPending = false;

        if (!backgroundedOrForegrounded) {
          // Example: with a count of 0 this sends APP_FOREGROUNDED and the count becomes 1; a
          // second case-1 message at count 1 sends ACTIVITY_TRANSITION_STARTED, sets transitioning
          // and makes the count 2.
          if (activityCount == 0) {
            final app.core.TransitionMessage fgMsg = app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.APP_FOREGROUNDED);
            fgMsg.setPayload(activityName);
            dispatch(fgMsg);
          } else {
            dispatch(app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.ACTIVITY_TRANSITION_STARTED));
            transitioning = true;
          }
        }
        activityCount += 1;
        break;
      }
      case 4: {
        activityCount -= 1;
        // Continuing the example: case 4 drops the count to 1 and, since transitioning is set,
        // sends ACTIVITY_TRANSITION_COMPLETED naming the last recorded activity. The next case 4
        // reaches 0 and sends APP_BACKGROUNDED unless backgroundPending is set; that flag is not
        // cleared here.
        if (activityCount == 0) {
          if (!backgroundPending) {
            dispatch(app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.APP_BACKGROUNDED));
          }
        } else if (transitioning) {
          final app.core.TransitionMessage res = app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.ACTIVITY_TRANSITION_COMPLETED);
          res.setPayload(activityName);
          dispatch(res);
          transitioning = false;
        }
        break;
      }
      case 6:
        backgroundPending = true;
        break;
      case 7:
        // The foreground message needs a recorded name as its payload; with none, the whole
        // message is ignored and foregroundPending stays as it was.
        if (activityName != null) {
          foregroundPending = true;
          final app.core.TransitionMessage fgMsg = app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.APP_FOREGROUNDED);
          fgMsg.setPayload(activityName);
          dispatch(fgMsg);
          // Clear the pending flag on the next main-loop pass.
          handler.post(new app.tasks.ActivityStateRunnable(this));
        }
        break;
      default:
        Log.d("HeapActivityTransitionHandler", "Ignoring MessagePayload: " + msg.getType().name());
    }
  }

  /**
   * Clears only foregroundPending; backgroundPending is reset only inside case 1.
   */
  public static void clearTransition(ActivityTransitionHandler self) {
    self.foregroundPending = false;
  }

}
