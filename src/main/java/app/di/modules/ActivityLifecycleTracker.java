/*
 * Bridges Android activity lifecycle callbacks to the app's lifecycle messages. Each callback
 * first calls eventTracker.h(). For created, started, resumed, paused, stopped and destroyed it
 * then builds a TransitionMessage of the matching type, carrying the Activity, and hands it to
 * dispatch. Saving instance state makes only the h() call. Every callback reports any Throwable to
 * ErrorReporter instead of letting it escape to the framework caller, but rethrows ThreadDeath so
 * thread termination still proceeds.
 */
package app.di.modules;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.heapanalytics.android.internal.v_2;

import app.core.ErrorReporter;

public class ActivityLifecycleTracker
        implements Application.ActivityLifecycleCallbacks, app.core.LifecycleListener {
  /**
   * Called at the start of every lifecycle callback, before any message is built.
   */
  private final v_2 eventTracker;

  public ActivityLifecycleTracker(v_2 eventTracker) {
    this.eventTracker = eventTracker;
  }

  private void dispatchStopped(Activity activity) {
    eventTracker.h();
    // A stop caused by a configuration change sends CONFIGURATION_CHANGE_STARTED first, so
    // listeners see it before the matching ACTIVITY_STOPPED.
    if (activity.isChangingConfigurations()) {
      dispatch(app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.CONFIGURATION_CHANGE_STARTED));
    }
    app.core.TransitionMessage stop = app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.ACTIVITY_STOPPED);
    stop.setPayload(activity);
    dispatch(stop);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
    try {
      eventTracker.h();
      app.core.TransitionMessage created = app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.ACTIVITY_CREATED);
      created.setPayload(activity);
      dispatch(created);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable th) {
      ErrorReporter.report(th);
    }
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    try {
      eventTracker.h();
      app.core.TransitionMessage destroyed = app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.ACTIVITY_DESTROYED);
      destroyed.setPayload(activity);
      dispatch(destroyed);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable th) {
      ErrorReporter.report(th);
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    try {
      eventTracker.h();
      app.core.TransitionMessage paused = app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.ACTIVITY_PAUSED);
      paused.setPayload(activity);
      dispatch(paused);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable th) {
      ErrorReporter.report(th);
    }
  }

  @Override
  public void onActivityResumed(Activity activity) {
    try {
      eventTracker.h();
      app.core.TransitionMessage msg = app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.ACTIVITY_RESUMED);
      msg.setPayload(activity);
      dispatch(msg);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable th) {
      ErrorReporter.report(th);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    try {
      // No message type is sent for saved state; only the tracker call happens here.
      eventTracker.h();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable th) {
      ErrorReporter.report(th);
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
    try {
      eventTracker.h();
      app.core.TransitionMessage msg = app.core.TransitionMessage.of(app.core.TransitionMessage.MessageType.ACTIVITY_STARTED);
      msg.setPayload(activity);
      dispatch(msg);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable th) {
      ErrorReporter.report(th);
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    try {
      // Stops go through dispatchStopped because it is the only callback path that checks
      // isChangingConfigurations.
      dispatchStopped(activity);
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable th) {
      ErrorReporter.report(th);
    }
  }
}
